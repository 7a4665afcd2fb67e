/*
 * Closes the calculating-track-info dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast21645 podcast;

	TrackInfoErrorRunnable(final Podcast21645 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast21645.DIALOG_CALCULATING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
