/*
 * On a failed track-info lookup, removes the Podcast18275 screen's waiting dialog and shows a long
 * toast; the trackInfo fields and showingTrackInfo keep their values.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18275_TrackInfoErrorRunnable implements Runnable {
    final Podcast18275 podcast;

    Podcast18275_TrackInfoErrorRunnable(Podcast18275 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast18275.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
