/*
 * Counterpart to Podcast20735_TrackInfoListener for the failure case: run closes dialog 3 without
 * ever opening dialog 2 and shows the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20735_TrackInfoErrorRunnable implements Runnable {
	final Podcast20735 podcast;
	
	  Podcast20735_TrackInfoErrorRunnable(final Podcast20735 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast; no track info fields are changed.
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
