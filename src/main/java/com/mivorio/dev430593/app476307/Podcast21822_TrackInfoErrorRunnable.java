/*
 * Runnable for a failed track info lookup: it takes down GET_TRACK_INFO_DIALOG first so it is not
 * left open, then shows a long toast on the activity.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast21822_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_TrackInfoErrorRunnable(Podcast21822 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast21822.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
