/*
 * Removes dialog 3 on Podcast20738 and shows a long toast. It never shows dialog 2 and leaves the
 * info fields and showingTrackInfo untouched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20738_TrackInfoErrorRunnable implements Runnable {

    final Podcast20738 podcast;

    Podcast20738_TrackInfoErrorRunnable(final Podcast20738 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Closes dialog 3, then tells the user the track info could not be fetched.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
