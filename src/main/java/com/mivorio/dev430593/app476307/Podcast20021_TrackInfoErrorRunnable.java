/*
 * Failure step for a Podcast20021 track info lookup. It closes GET_TRACK_INFO_DIALOG and shows a
 * long unable_to_get_track_info toast, leaving the owner's track info fields unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20021_TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast20021 podcast;

    Podcast20021_TrackInfoErrorRunnable(Podcast20021 activity)
    {
        podcast = activity;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast20021.GET_TRACK_INFO_DIALOG);
        // The toast appears after dialog 3 is removed.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
