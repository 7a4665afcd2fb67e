package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20737_TrackInfoErrorRunnable
    implements Runnable {

    Podcast20737_TrackInfoErrorRunnable(Podcast20737 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; owner serves as the Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Podcast20737 owner;
}
