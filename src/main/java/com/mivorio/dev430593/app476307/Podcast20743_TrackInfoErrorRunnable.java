/*
 * Removes DIALOG_PROGRESS on Podcast20743 and shows a long unable_to_get_track_info toast. It
 * leaves the trackInfo fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20743_TrackInfoErrorRunnable implements Runnable {
		final /* synthetic */ Podcast20743 activity;
		
		Podcast20743_TrackInfoErrorRunnable(final Podcast20743 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(Podcast20743.DIALOG_PROGRESS);
	    	// Dialog 3 is removed first so it does not stay on screen.
	    	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
