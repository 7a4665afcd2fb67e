/*
 * Ends a failed track-info lookup by removing Podcast12446's progress dialog and then showing a
 * long toast saying track info is unavailable.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12446_TrackInfoErrorRunnable
	implements Runnable
{

	final Podcast12446 podcast;

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast12446.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast12446_TrackInfoErrorRunnable(Podcast12446 podcast)
	{
		this.podcast = podcast;
	}
}
