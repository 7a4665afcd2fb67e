/*
 * Finishes a track info lookup for one AudioItem on Podcast20738. It removes dialog 3, fills
 * infoTitle and infoDescription from the item and infoArtist, infoAlbum and infoYear from the
 * TrackInfo, blanks infoShoutcast and shows dialog 2. Podcast20738_ShowTrackInfoRunnable writes
 * the same fields for the case without a TrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20738_TrackInfoListener implements TrackInfoListener {

    final Podcast20738 podcast;
    final AudioItem item;

    Podcast20738_TrackInfoListener(final Podcast20738 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.infoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoYear = trackInfo.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        // Set before dialog 2 is shown, so the dialog displays the new values.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
