/*
 * Removes DIALOG_ID_GETTING_TRACK_INFO on Podcast20741 and shows the unable_to_get_track_info
 * toast. It does not touch the info fields or open DIALOG_ID_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20741_TrackInfoErrorRunnable implements Runnable {
	final Podcast20741 podcast;

	Podcast20741_TrackInfoErrorRunnable(Podcast20741 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		this.podcast.removeDialog(Podcast20741.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
