package com.mivorio.dev430593.app476307;

final class Podcast12442$17 implements Runnable
{
    final Podcast12442 this$0;
    final AudioItem item;

    Podcast12442$17(Podcast12442 podcast12442, AudioItem audioitem)
    {
        this$0 = podcast12442;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shows the item's title and description with artist, album, year and shoutcast left
        // empty.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
