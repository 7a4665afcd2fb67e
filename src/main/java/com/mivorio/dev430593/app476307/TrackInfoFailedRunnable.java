/*
 * Closes the podcast screen's progress dialog and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	private final Podcast12443 podcast;
	
	TrackInfoFailedRunnable(Podcast12443 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast12443.PROGRESS_DIALOG);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
