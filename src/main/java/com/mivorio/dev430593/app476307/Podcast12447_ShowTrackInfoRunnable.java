/*
 * Shows Podcast12447's track info dialog for one item when no looked-up data is available. The
 * progress dialog is removed, title and description are taken from the item, and artist, album,
 * year and shoutcast become empty strings.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12447_ShowTrackInfoRunnable implements Runnable {
    final Podcast12447 outer;
    final AudioItem currentItem;

    Podcast12447_ShowTrackInfoRunnable(final Podcast12447 podcast, final AudioItem item) {
        this.outer = podcast;
        this.currentItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast12447.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTitle = this.currentItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.currentItem.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast12447.DIALOG_TRACK_INFO);
    }
}
