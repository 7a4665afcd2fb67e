/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog of Podcast20733 and shows the
 * unable_to_get_track_info toast, leaving every trackInfo field and showingTrackInfo as they were.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead; dialog 2 is not opened.
 */
final class Podcast20733_TrackInfoErrorRunnable implements Runnable {

	final Podcast20733 podcast;

	Podcast20733_TrackInfoErrorRunnable(Podcast20733 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast20733.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
