/*
 * Runnable for a failed track-info lookup. It removes the CONTEXT_DLG_GETTING_TRACK_INFO dialog,
 * shows a long toast, and leaves the podcast's track-info fields and showingTrackInfo as they
 * were.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12444_TrackInfoErrorRunnable implements Runnable {

    Podcast12444_TrackInfoErrorRunnable(Podcast12444 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast12444.CONTEXT_DLG_GETTING_TRACK_INFO);
        // Dismisses dialog 3 first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast12444 podcast;
}
