/*
 * Success path of the Podcast18277 track-info lookup for one AudioItem. The shared trackInfo
 * fields are overwritten from the item and any TrackInfo reply, then showingTrackInfo is set and
 * G_SHOW_TRACK_INFO is shown. With a null reply it leaves the same state as
 * Podcast18277_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Podcast18277_TrackInfoListener
    implements TrackInfoListener
{
    final Podcast18277 podcast;
    final AudioItem item;

    Podcast18277_TrackInfoListener(Podcast18277 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(Podcast18277.G_GETTING_TRACK_INFO);
        podcast.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. Title and description always come from
        // the item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Set only after every field is written, just before the dialog is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast18277.G_SHOW_TRACK_INFO);
    }
}
