/*
 * Fallback for the Podcast18275 screen's track-info lookup. It closes the wait dialog and shows
 * the track-info dialog built only from the AudioItem, through the screen's shared trackInfo
 * fields and showingTrackInfo flag.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18275_ShowTrackInfoRunnable implements Runnable {
    final Podcast18275 podcast;
    final AudioItem item;

    Podcast18275_ShowTrackInfoRunnable(Podcast18275 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the item alone, with artist, album, year and shoutcast
     * empty. Then it swaps dialog 3 for dialog 2.
     */
    @Override
    public final void run() {
        podcast.removeDialog(Podcast18275.GETTING_TRACK_INFO_DIALOG_ID);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The flag is raised before showDialog, as in Podcast18275_TrackInfoListener.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast18275.TRACK_INFO_DIALOG_ID);
    }
}
