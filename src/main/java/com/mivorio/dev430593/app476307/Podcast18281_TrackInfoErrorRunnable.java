/*
 * Failure step for a track info lookup on a Podcast18281. It removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast18281_TrackInfoErrorRunnable implements Runnable {
  final Podcast18281 podcast;

  Podcast18281_TrackInfoErrorRunnable(Podcast18281 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    // The dialog is closed before the message appears.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
