package com.mivorio.dev430593.app476307;

final class Podcast12446_TrackInfoListener implements TrackInfoListener
{
    final Podcast12446 podcast;
    final AudioItem val_item;

    /**
     * A null trackinfo still shows the info dialog, with artist, album and year blank. Title and
     * description always come from the item, and shoutcast is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.infoTitle = val_item.title;
        if (trackinfo != null)
        {
            podcast.infoArtist = trackinfo.artist;
            podcast.infoAlbum = trackinfo.album;
            podcast.infoYear = trackinfo.year;
        } else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoShoutcast = "";
        podcast.infoDescription = val_item.description;
        // showingInfo is set before showDialog(2).
        podcast.showingInfo = true;
        podcast.showDialog(2);
    }

    Podcast12446_TrackInfoListener(Podcast12446 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        val_item = audioitem;
    }
}
