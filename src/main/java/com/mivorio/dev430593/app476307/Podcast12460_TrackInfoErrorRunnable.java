/*
 * Ends a failed lookup for Podcast12460: the get-track-info dialog is removed, then a long toast
 * reports that track info could not be obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12460_TrackInfoErrorRunnable implements Runnable {
	final Podcast12460 podcast;

	Podcast12460_TrackInfoErrorRunnable(Podcast12460 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast12460.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
