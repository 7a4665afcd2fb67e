/*
 * Removes DIALOG_SHOW_STATUS on Podcast20737 and shows the unable_to_get_track_info toast, leaving
 * every m_Track field and m_ShowingTrackInfo unchanged.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class Podcast20737_TrackInfoErrorRunnable
    implements Runnable {

    Podcast20737_TrackInfoErrorRunnable(Podcast20737 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast20737.DIALOG_SHOW_STATUS);
        // owner serves as the Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast20737 owner;
}
