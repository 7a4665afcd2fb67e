/*
 * Failure handler for a Podcast18818 track info lookup. It closes DIALOG_GETTING_TRACK_INFO and
 * shows a long toast. No track fields are touched, so earlier values stay on the owner.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when track info cannot be fetched.
 */
final class Podcast18818_TrackInfoErrorRunnable implements Runnable {

	private final Podcast18818 podcast;

	Podcast18818_TrackInfoErrorRunnable(final Podcast18818 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast18818.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
