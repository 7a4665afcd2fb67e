/*
 * Handles a finished track info lookup for one AudioItem on Podcast20734. It removes dialog 3,
 * copies title and description from the item and artist, album and year from the TrackInfo, then
 * shows dialog 2. It shares these fields with Podcast20734_ShowTrackInfoRunnable, which writes
 * them without a TrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20734_TrackInfoListener
        implements TrackInfoListener
{
    final AudioItem item;
    final Podcast20734 podcast;

    Podcast20734_TrackInfoListener(Podcast20734 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings, so values from the
        // previous track are not shown.
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // trackInfoShoutcast is never taken from trackInfo, so both branches end with it blank.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
