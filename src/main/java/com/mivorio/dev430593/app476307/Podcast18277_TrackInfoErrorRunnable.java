/*
 * Failure path of the Podcast18277 track-info lookup: removing G_GETTING_TRACK_INFO and toasting
 * are its only effects, so the trackInfo fields and showingTrackInfo stay as before.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when track info can't be fetched.
 */
final class Podcast18277_TrackInfoErrorRunnable
    implements Runnable
{
    final Podcast18277 podcast;

    Podcast18277_TrackInfoErrorRunnable(Podcast18277 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast18277.G_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
