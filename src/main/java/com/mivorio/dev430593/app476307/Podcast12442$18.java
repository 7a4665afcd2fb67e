package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast12442$18 implements Runnable
{
    final Podcast12442 this$0;

    Podcast12442$18(Podcast12442 podcast12442)
    {
        this$0 = podcast12442;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
