/*
 * Calls removeDialog(3) on Podcast12455, then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Podcast12455 podcast;

	TrackInfoErrorRunnable(Podcast12455 _podcast) {
		podcast = _podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
