/*
 * Removes dialog 3 of Podcast20734 and shows the unable_to_get_track_info toast, leaving the
 * trackInfo fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20734_TrackInfoErrorRunnable
        implements Runnable
{
    final Podcast20734 podcast;

    Podcast20734_TrackInfoErrorRunnable(Podcast20734 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        // Only dismisses dialog 3 and shows a toast. No track info dialog is opened.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
