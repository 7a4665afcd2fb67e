/*
 * Removes dialog 3 on Podcast20740 and shows a long unable_to_get_track_info toast. It leaves the
 * trackInfo fields and showingTrackInfo unchanged and does not open dialog 2.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Podcast20740_TrackInfoErrorRunnable implements Runnable {

    final Podcast20740 podcast;

    Podcast20740_TrackInfoErrorRunnable(Podcast20740 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // The dialog is closed before the toast so it does not stay open after the failure.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
