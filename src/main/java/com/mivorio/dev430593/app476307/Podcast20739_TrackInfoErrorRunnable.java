/*
 * Counterpart of Podcast20739_TrackInfoListener for failure: it only closes dialog 3 and shows the
 * unable_to_get_track_info toast. It changes no trackInfo field and does not touch
 * showingTrackInfo.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20739_TrackInfoErrorRunnable implements Runnable {
    Podcast20739_TrackInfoErrorRunnable(Podcast20739 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast. Dialog 2 is not shown.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast20739 podcast;
}
