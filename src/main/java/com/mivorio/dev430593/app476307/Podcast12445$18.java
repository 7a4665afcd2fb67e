package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (duration 1).
 */
final class Podcast12445$18
  implements Runnable
{
  final Podcast12445 this$0;
  
  Podcast12445$18(Podcast12445 podcast)
  {
    this$0 = podcast;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
