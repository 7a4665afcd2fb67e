/*
 * Failure step for a Podcast20711 track info lookup. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast. The owner's track fields and showingTrackInfo stay as they were.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20711_TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast20711 podcast;

    Podcast20711_TrackInfoErrorRunnable(Podcast20711 activity)
    {
        podcast = activity;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
