/*
 * Receives one audio item's TrackInfo result and shows it. All six of the podcast's track-info
 * fields are overwritten on every call, so a null result looks the same as
 * Podcast12442_ShowTrackInfoRunnable. Title and description always come from the item, never from
 * the result.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12442_TrackInfoListener
        implements TrackInfoListener
{
    final Podcast12442 podcast;
    final AudioItem item;

    Podcast12442_TrackInfoListener(Podcast12442 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Replaces dialog 3 with dialog 2 holding the track details. If trackInfo is null, artist,
        // album and year are blanked.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // A non-null TrackInfo is copied as it is, so null members inside it pass through
            // unchanged.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // showingTrackInfo is raised just before dialog 2 is requested, in the same call that
        // fills the fields.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
