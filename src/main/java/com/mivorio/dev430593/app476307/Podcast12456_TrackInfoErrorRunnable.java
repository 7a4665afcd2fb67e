/*
 * Ends a failed lookup for Podcast12456 by removing dialog 3 and showing a long toast that says
 * track info could not be obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12456_TrackInfoErrorRunnable implements Runnable {

    final Podcast12456 podcast;


	Podcast12456_TrackInfoErrorRunnable(Podcast12456 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
