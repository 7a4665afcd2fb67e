/*
 * Removes DIALOG_GETTING_TRACK_INFO on Podcast20736 and shows the unable_to_get_track_info toast.
 * It does not touch the trackInfo fields or open DIALOG_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20736_TrackInfoErrorRunnable implements Runnable {
	final Podcast20736 podcast;

	Podcast20736_TrackInfoErrorRunnable(Podcast20736 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		podcast.removeDialog(Podcast20736.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
