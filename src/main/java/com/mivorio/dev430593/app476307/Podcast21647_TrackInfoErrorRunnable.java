/*
 * Runnable that ends a failed track info lookup. It writes none of the track info fields, so they
 * keep whatever they held, and the activity is the toast's Context.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast21647_TrackInfoErrorRunnable implements Runnable {
	final Podcast21647 podcast;

	Podcast21647_TrackInfoErrorRunnable(Podcast21647 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// Replaces dialog 3 with a long toast instead of the track dialog.
		podcast.removeDialog(Podcast21647.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
