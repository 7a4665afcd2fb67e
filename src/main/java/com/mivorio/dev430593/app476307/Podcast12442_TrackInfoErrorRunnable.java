/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast, leaving the
 * podcast's track-info fields unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12442_TrackInfoErrorRunnable implements Runnable
{
    final Podcast12442 podcast;

    Podcast12442_TrackInfoErrorRunnable(Podcast12442 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
