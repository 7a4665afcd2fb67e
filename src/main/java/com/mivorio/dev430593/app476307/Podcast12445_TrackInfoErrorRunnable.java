/*
 * Runs when a track-info lookup fails. The track-info fields and showingTrackInfo stay untouched,
 * and the toast text comes from R.string.unable_to_get_track_info.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Podcast12445_TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast12445 podcast;
  
  Podcast12445_TrackInfoErrorRunnable(Podcast12445 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
