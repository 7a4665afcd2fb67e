package com.mivorio.dev430593.app476307;

final class Podcast20734$16
        implements TrackInfoListener
{
    final AudioItem item;
    final Podcast20734 podcast;

    Podcast20734$16(Podcast20734 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.hideTrackInfoProgress();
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
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views are updated before the flag is set and dialog 2 is shown.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
