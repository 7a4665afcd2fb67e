package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20735$18 implements Runnable {
	final Podcast20735 this$0;
	
	  Podcast20735$18(final Podcast20735 podcast) {
		this.this$0 = podcast;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast; no track info fields are changed.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
