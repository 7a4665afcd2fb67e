/*
 * Runnable holding final references to one podcast and one audio item. When run, it swaps the
 * CONTEXT_DLG_GETTING_TRACK_INFO dialog for CONTEXT_DLG_TRACK_INFO after writing the item's values
 * into the podcast's shared track-info fields. It keeps no state of its own, so each run shows the
 * same item again.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12444_ShowTrackInfoRunnable implements Runnable {

    Podcast12444_ShowTrackInfoRunnable(Podcast12444 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same display path as the loaded case, but with no track info, so everything except title and
     * description is blank.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast12444.CONTEXT_DLG_GETTING_TRACK_INFO);
        this.podcast.trackInfoTitle = item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast12444.CONTEXT_DLG_TRACK_INFO);
    }

    /**
     * Set once in the constructor and never reassigned.
     */
    final Podcast12444 podcast;
    final AudioItem item;
}
