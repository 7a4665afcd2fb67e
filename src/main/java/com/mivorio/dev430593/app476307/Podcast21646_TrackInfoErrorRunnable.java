/*
 * Runnable for a failed lookup: it touches none of the track info fields, and the activity itself
 * serves as the Context for the long toast.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/*
	Reports that the track info could not be loaded.
*/
final class Podcast21646_TrackInfoErrorRunnable implements Runnable
{

	Podcast21646 podcast;

	Podcast21646_TrackInfoErrorRunnable(final Podcast21646 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		// Dialog 3 is removed so it does not stay open behind the message.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
