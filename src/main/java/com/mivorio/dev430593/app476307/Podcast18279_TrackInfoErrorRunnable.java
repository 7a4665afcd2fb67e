/*
 * Runnable for a failed track info lookup on a Podcast18279. It closes GET_TRACK_INFO_DIALOG and
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18279_TrackInfoErrorRunnable 
    implements Runnable {
    final Podcast18279 owner;

    Podcast18279_TrackInfoErrorRunnable(Podcast18279 podcast) {
		owner = podcast;
	}

    @Override
    public final void run() {
	      // Closes dialog 3 and shows a long toast instead of any track info.
	      owner.removeDialog(Podcast18279.GET_TRACK_INFO_DIALOG);
	
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
