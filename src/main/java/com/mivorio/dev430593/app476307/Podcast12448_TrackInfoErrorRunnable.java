/*
 * Ends a failed track-info lookup for Podcast12448: dialog 3 is removed and a long toast says the
 * track info could not be obtained.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12448_TrackInfoErrorRunnable
  implements Runnable
{

  Podcast12448_TrackInfoErrorRunnable(Podcast12448 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Podcast12448 podcast;
}
