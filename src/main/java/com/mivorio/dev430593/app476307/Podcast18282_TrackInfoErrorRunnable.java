/*
 * Runs when a Podcast18282 track info lookup fails. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18282_TrackInfoErrorRunnable implements Runnable {
    final Podcast18282 podcast;

    Podcast18282_TrackInfoErrorRunnable(Podcast18282 podcast) {
    	this.podcast = podcast;
    }

    @Override
    public final void run() {
    	podcast.removeDialog(3);
    	// Dialog 3 is removed first.
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
