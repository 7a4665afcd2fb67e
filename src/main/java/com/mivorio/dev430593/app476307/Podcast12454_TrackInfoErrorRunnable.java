/*
 * Ends a failed lookup for Podcast12454: the getting-track-info dialog is removed, then a long
 * toast reports that track info is unavailable.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12454_TrackInfoErrorRunnable
	implements Runnable
{

	final Podcast12454 podcast;
	
	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast12454.DIALOG_GETTING_TRACK_INFO);
		// Dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast12454_TrackInfoErrorRunnable(Podcast12454 podcast)
	{
		this.podcast = podcast;
	}
}
