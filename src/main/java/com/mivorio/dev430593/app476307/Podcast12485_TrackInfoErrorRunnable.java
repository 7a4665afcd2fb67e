/*
 * Ends a failed lookup for Podcast12485: the progress dialog is removed, then a long toast, with
 * Podcast12485 as context, reports that track info could not be obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12485_TrackInfoErrorRunnable implements Runnable {
    final Podcast12485 outer;

    Podcast12485_TrackInfoErrorRunnable(Podcast12485 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Podcast12485.DIALOG_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
