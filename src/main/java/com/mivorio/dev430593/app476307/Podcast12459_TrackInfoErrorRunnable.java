/*
 * Ends a failed lookup for Podcast12459: dialog 3 is removed first, then a long toast says the
 * track info could not be obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12459_TrackInfoErrorRunnable implements Runnable {
    final Podcast12459 podcast;

    Podcast12459_TrackInfoErrorRunnable(Podcast12459 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
