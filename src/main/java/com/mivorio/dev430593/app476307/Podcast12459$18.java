package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12459$18 implements Runnable {
    final Podcast12459 this$0;

    Podcast12459$18(Podcast12459 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
