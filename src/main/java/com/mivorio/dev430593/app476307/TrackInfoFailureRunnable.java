/*
 * Handles a failed track-info lookup: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Podcast18280 activity;

    TrackInfoFailureRunnable(Podcast18280 theActivity)
    {
        activity = theActivity;
    }

    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
