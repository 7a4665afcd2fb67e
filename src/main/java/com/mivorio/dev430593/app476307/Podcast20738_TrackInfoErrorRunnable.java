package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20738_TrackInfoErrorRunnable implements Runnable {

    final Podcast20738 outer;

    Podcast20738_TrackInfoErrorRunnable(final Podcast20738 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3, then tells the user the track info could not be fetched.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
