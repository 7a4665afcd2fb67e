package com.mivorio.dev430593.app476307;

final class Podcast12442$16
        implements TrackInfoListener
{
    final Podcast12442 this$0;
    final AudioItem item;

    Podcast12442$16(Podcast12442 podcast12442, AudioItem audioitem)
    {
        this$0 = podcast12442;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 holding the track details. If trackinfo is null, artist,
        // album and year are blanked.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
