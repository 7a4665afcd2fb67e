package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast21822_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_TrackInfoErrorRunnable(Podcast21822 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
