/*
 * Receives the TrackInfo result for one audio item and shows it in the podcast's
 * CONTEXT_DLG_TRACK_INFO dialog. All six track-info fields are overwritten on every call: title
 * and description from the item, artist, album and year from the result, and shoutcast blank. Only
 * CONTEXT_DLG_GETTING_TRACK_INFO is removed beforehand.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12444_TrackInfoListener implements TrackInfoListener {

    Podcast12444_TrackInfoListener(Podcast12444 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and fills the track info fields before dialog 2 is shown.
        this.podcast.removeDialog(Podcast12444.CONTEXT_DLG_GETTING_TRACK_INFO);
        this.podcast.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so that values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            // Values from a non-null TrackInfo are copied unchanged, including any nulls it holds.
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast is blank even when a TrackInfo is present.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Set before showDialog(2) so the dialog is built with showingTrackInfo already true.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast12444.CONTEXT_DLG_TRACK_INFO);
    }

    final Podcast12444 podcast;
    final AudioItem item;
}
