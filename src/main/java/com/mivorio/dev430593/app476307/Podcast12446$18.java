package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12446$18
	implements Runnable
{

	final Podcast12446 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast12446$18(Podcast12446 podcast)
	{
		this$0 = podcast;
	}
}
