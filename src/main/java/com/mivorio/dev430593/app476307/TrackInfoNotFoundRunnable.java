/*
 * Closes the getting-track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable {
    final Podcast20022 podcast;

    TrackInfoNotFoundRunnable(Podcast20022 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast20022.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
