/*
 * Closes the owner's dialog with id 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev430593.app476307;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast12441 owner;

    TrackInfoErrorRunnable(Podcast12441 owner) {
        this.owner =
                owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
