/*
 * Ends a failed track-info lookup by removing Podcast12447's progress dialog and then showing a
 * long toast, using Podcast12447 as the toast's context.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12447_TrackInfoErrorRunnable implements Runnable {
    final Podcast12447 outer;

    Podcast12447_TrackInfoErrorRunnable(final Podcast12447 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast12447.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
