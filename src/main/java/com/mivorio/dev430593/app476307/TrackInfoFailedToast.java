/*
 * Closes the getting-track-info dialog on the Podcast20732 instance and shows a long toast saying
 * track info could not be fetched; being a Runnable, it can be posted to run later.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {

    final Podcast20732 outer;

    TrackInfoFailedToast(final Podcast20732 inOuter) {
        this.outer = inOuter;
    }

    @Override
    public void run() {
        outer.removeDialog(Podcast20732.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
