package com.mivorio.dev430593.app476307;

final class Podcast12442_TrackInfoListener
        implements TrackInfoListener
{
    final Podcast12442 podcast;
    final AudioItem item;

    Podcast12442_TrackInfoListener(Podcast12442 podcast12442, AudioItem audioitem)
    {
        podcast = podcast12442;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 holding the track details. If trackinfo is null, artist,
        // album and year are blanked.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
