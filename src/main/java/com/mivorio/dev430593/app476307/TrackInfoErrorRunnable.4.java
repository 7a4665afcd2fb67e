/*
 * Runs on Podcast18283 when track info cannot be fetched; it closes the progress dialog and shows
 * a long toast saying so.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

    final class TrackInfoErrorRunnable implements Runnable {
    	final Podcast18283 podcast;

    	TrackInfoErrorRunnable(Podcast18283 podcast) {
    		this.podcast = podcast;
    	}

		@Override
		public final void run() {
      		podcast.removeDialog(Podcast18283.DIALOG_PROGRESS_ID);
	        // The activity serves as the toast's Context.
	        Toast.makeText(podcast, R.string.unable_to_get_track_info,
	                Toast.LENGTH_LONG).show();					
		}
    }
