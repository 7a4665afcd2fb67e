/*
 * Ends a failed track-info lookup: the wait dialog goes and a long toast reports it, while the
 * trackInfo fields and showingTrackInfo stay unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast14266_TrackInfoErrorRunnable implements Runnable {
	final Podcast14266 podcast;

	Podcast14266_TrackInfoErrorRunnable(Podcast14266 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast14266.DIALOG_WAIT_AUDIO_METADATA);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
