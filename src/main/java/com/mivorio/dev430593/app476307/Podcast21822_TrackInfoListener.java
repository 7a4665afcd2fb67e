/*
 * Callback for one item's tag lookup, told on the main thread. The title and description always
 * come from the item, never from the tags, and the Shoutcast field is always blanked. Only artist,
 * album and year depend on the lookup's result.
 */
package com.mivorio.dev430593.app476307;

/**
 * Fills the podcast's track info fields from the item and the fetched info, then shows dialog 2 in
 * place of dialog 3.
 */
final class Podcast21822_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_TrackInfoListener(Podcast21822 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removed before any field changes, so the waiting dialog goes away whatever the lookup
        // returned.
        this.podcast.removeDialog(Podcast21822.GET_TRACK_INFO_DIALOG);
        this.podcast.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            // A tag the file lacks is null in TrackInfo and is stored here as null.
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Set before showDialog so that dialog creation sees the flag.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast21822.TRACK_INFO_DIALOG);
    }
}
