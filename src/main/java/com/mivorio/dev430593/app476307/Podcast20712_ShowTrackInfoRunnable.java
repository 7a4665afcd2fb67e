/*
 * Opens dialog 2 for one AudioItem on a Podcast20712 with no looked-up metadata. It closes dialog
 * 3, writes every track info field from the item or as blanks, then sets showingTrackInfo and
 * shows the dialog, in that order.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20712_ShowTrackInfoRunnable implements Runnable {
    final Podcast20712 podcast;
    final AudioItem item;

    Podcast20712_ShowTrackInfoRunnable(Podcast20712 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as a lookup that returned no track info.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTitle = this.item.title;
        // Artist, album and year stay blank in this path.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
