/*
 * Failure step for a Podcast20712 track info lookup. Unlike the success paths, it writes none of
 * the owner's track info fields and leaves showingTrackInfo unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20712_TrackInfoErrorRunnable implements Runnable {
    final Podcast20712 podcast;

    Podcast20712_TrackInfoErrorRunnable(Podcast20712 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the track info dialog.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
