/*
 * Error path of the Podcast18278 track-info lookup, the counterpart of
 * Podcast18278_TrackInfoListener. The user sees a long toast in place of the waiting dialog, and
 * no track-info dialog opens.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and shows a toast, leaving the track-info fields and showingTrackInfo
	 * unchanged.
	 */
	final class Podcast18278_TrackInfoErrorRunnable implements Runnable
	{
		final Podcast18278 outer;

		Podcast18278_TrackInfoErrorRunnable(Podcast18278 podcast)
		{
			super();
			outer = podcast;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(Podcast18278.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
