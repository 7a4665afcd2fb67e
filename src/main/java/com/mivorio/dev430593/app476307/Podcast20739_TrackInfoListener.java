/*
 * Completes a track info lookup for one AudioItem on Podcast20739. It removes dialog 3, copies
 * title and description from the item and artist, album and year from the TrackInfo, sets
 * showingTrackInfo and shows dialog 2. Podcast20739_ShowTrackInfoRunnable reaches the same field
 * state without a TrackInfo, and Podcast20739_TrackInfoErrorRunnable handles the failure case.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20739_TrackInfoListener implements TrackInfoListener {
    Podcast20739_TrackInfoListener(Podcast20739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * A null trackInfo still shows the dialog, with artist, album and year blank.
     * trackInfoShoutcast is always cleared so an earlier value doesn't remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast20739 podcast;
    final AudioItem item;
}
