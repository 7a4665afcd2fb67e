package com.mivorio.dev430593.app476307;

final class Podcast12446$16 implements TrackInfoListener
{
    final Podcast12446 this$0;
    final AudioItem val_item;

    /**
     * A null trackinfo still shows the info dialog, with artist, album and year blank. Title and
     * description always come from the item, and shoutcast is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTitle = val_item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val_item.description;
        // showingInfo is set before showDialog(2).
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }

    Podcast12446$16(Podcast12446 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val_item = audioitem;
    }
}
