package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20741$18 implements Runnable {
	final Podcast20741 this$0;

	Podcast20741$18(Podcast20741 podcast) {
		this.this$0 = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
