/*
 * Handles a failed track-info lookup on the Podcast18276 screen, leaving its trackInfo fields and
 * showingTrackInfo flag exactly as they were.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18276_TrackInfoErrorRunnable
	implements Runnable
{
	final Podcast18276 podcast;

	@Override
	public final void run()
	{
	// Dialog 3 is removed and a toast shown. No track info dialog appears.
	podcast.removeDialog(3);
	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast18276_TrackInfoErrorRunnable(Podcast18276 podcast)
	{
		this.podcast = podcast;
	}
}
