/*
 * Failure path for a Podcast20019 track info lookup. Unlike the success listener, it leaves the
 * owner's track info fields and showingTrackInfo untouched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20019_TrackInfoErrorRunnable
	implements Runnable
{

	Podcast20019_TrackInfoErrorRunnable(Podcast20019 podcast)
	{
	    owner = podcast;
	}

    /**
     * Removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Podcast20019 owner;
}
