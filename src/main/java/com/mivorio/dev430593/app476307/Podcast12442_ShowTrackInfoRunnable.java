/*
 * Runnable bound to one podcast and one audio item. When run, it replaces dialog 3 with dialog 2,
 * using only the item's own title and description. The podcast's track-info fields are all written
 * before showDialog(2), so no value from an earlier track is left behind.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12442_ShowTrackInfoRunnable implements Runnable
{
    final Podcast12442 podcast;
    final AudioItem item;

    Podcast12442_ShowTrackInfoRunnable(Podcast12442 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Shows the item's title and description with artist, album, year and shoutcast left
        // empty.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
