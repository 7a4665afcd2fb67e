package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18276$18
	implements Runnable
{
	final Podcast18276 this$0;

	@Override
	public final void run()
	{
	// Dialog 3 is removed and a toast shown. No track info dialog appears.
	this$0.removeDialog(3);
	Toast ts = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	ts.show();
	}

	Podcast18276$18(Podcast18276 podcast)
	{
		this$0 = podcast;
	}
}
