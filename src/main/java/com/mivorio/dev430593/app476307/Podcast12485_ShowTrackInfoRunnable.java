/*
 * Replaces Podcast12485's progress dialog with its metadata dialog for one item when no track info
 * was looked up. All six track info fields and showingTrackInfo are written first, so nothing from
 * an earlier item remains.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12485_ShowTrackInfoRunnable implements Runnable {

    final Podcast12485 outer;
    final AudioItem item;

    Podcast12485_ShowTrackInfoRunnable(Podcast12485 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(Podcast12485.DIALOG_PROGRESS);
        this.outer.trackInfoTitle = this.item.title;
        // Without track info, only title and description come from the item. The other fields are
        // blanked.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // This is raised on this path just as on the listener path, before the dialog opens.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast12485.DIALOG_METADATA);
    }
}
