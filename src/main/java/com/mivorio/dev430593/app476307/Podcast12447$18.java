package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12447$18 implements Runnable {
    final Podcast12447 outer;

    Podcast12447$18(final Podcast12447 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
