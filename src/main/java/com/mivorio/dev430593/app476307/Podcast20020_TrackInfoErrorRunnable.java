/*
 * Failure step for a Podcast20020 track info lookup. It closes DIALOG_GETTING_TRACK_INFO and shows
 * a long toast, leaving all track info fields as they were.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20020_TrackInfoErrorRunnable implements Runnable {
	final Podcast20020 podcast;
	Podcast20020_TrackInfoErrorRunnable(Podcast20020 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		podcast.removeDialog(Podcast20020.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
