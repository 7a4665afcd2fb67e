package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18281$18 implements Runnable {
  final Podcast18281 this$0;

  Podcast18281$18(Podcast18281 podcast) {
    this.this$0 = podcast;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. The dialog is closed before the message appears.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
