/*
 * Takes the TrackInfo reply for one AudioItem on the Podcast18275 screen and writes the screen's
 * shared trackInfo fields. These are the same fields Podcast18275_ShowTrackInfoRunnable writes. It
 * then shows the track-info dialog.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18275_TrackInfoListener implements TrackInfoListener {
    final Podcast18275 podcast;
    final AudioItem item;

    Podcast18275_TrackInfoListener(Podcast18275 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the item and, when present, its details. Null details leave
     * artist, album and year empty. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast18275.GETTING_TRACK_INFO_DIALOG_ID);
        // The title always comes from the item, even when info is present.
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, since nothing in the reply is used for it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast18275.TRACK_INFO_DIALOG_ID);
    }
}
