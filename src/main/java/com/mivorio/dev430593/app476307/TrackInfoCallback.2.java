/*
 * Takes the result of a track info lookup for one AudioItem, fills the podcast's track info fields
 * from it and the item, then swaps the progress dialog for the track info dialog.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast20022 podcast;

    TrackInfoCallback(Podcast20022 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast20022.DIALOG_GETTING_TRACK_INFO);
        this.podcast.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with the title and description and with empty
        // strings, not nulls, for artist, album and year.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast20022.DIALOG_TRACK_INFO);
    }
}
