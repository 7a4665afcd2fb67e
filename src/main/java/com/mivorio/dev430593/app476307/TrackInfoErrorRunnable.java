/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast12440 podcast;

	TrackInfoErrorRunnable(Podcast12440 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
