/*
 * Turns a TrackInfo lookup for the item given at construction into Podcast12457's track info
 * fields and then shows dialog 2. With a null result the fields end as
 * Podcast12457_ShowTrackInfoRunnable leaves them.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12457_TrackInfoListener implements TrackInfoListener {
    final Podcast12457 podcast;
    final AudioItem item;

    Podcast12457_TrackInfoListener(final Podcast12457 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, while the title and description always come from the item.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // These are copied as they are, so a null value inside a non-null trackInfo stays
            // null.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This is blank on both branches, because trackInfo never supplies it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
