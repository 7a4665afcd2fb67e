/*
 * Opens dialog 2 for one AudioItem on a Podcast20711 when no metadata lookup result is used.
 * Artist, album, year and shoutcast are blanked rather than left alone, so the dialog cannot show
 * another track's values.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20711_ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast20711 podcast;
    final AudioItem track;

    Podcast20711_ShowTrackInfoRunnable(Podcast20711 activity, AudioItem audioItem)
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void run()
    {
        // Same sequence as the track info listener, but with no metadata at all. Only the title
        // and description come from the track.
        podcast.removeDialog(3);
        podcast.trackTitle = track.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = track.description;
        // Set before dialog 2 opens.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
