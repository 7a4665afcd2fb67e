/*
 * Turns a TrackInfo lookup for the item given at construction into Podcast12459's track info
 * fields and shows dialog 2. A null result leaves the fields as Podcast12459_ShowTrackInfoRunnable
 * does, with only title and description filled.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12459_TrackInfoListener implements TrackInfoListener {
    final Podcast12459 podcast;
    final AudioItem item;

    Podcast12459_TrackInfoListener(Podcast12459 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
        this.podcast.removeDialog(3);
        // The title is taken from the item on both branches.
        this.podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // These are copied as they are, so a null value inside a non-null trackInfo stays null
            // rather than blank.
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // This field is always cleared, whichever branch ran.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        // Set before showDialog(2) runs.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
