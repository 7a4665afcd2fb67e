/*
 * Runnable that shows an item's own title and description as track info, with artist, album, year
 * and shoutcast blanked. It removes dialog 3, clears and refreshes the activity's state, fills the
 * fields, updates the now-playing text, marks info as showing and opens dialog 2.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast18280 activity;

    ShowTrackInfoRunnable(Podcast18280 theActivity, AudioItem theItem)
    {
        activity = theActivity;
        item = theItem;
    }

    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        Podcast18280.clearTrackInfoState(activity);
        Podcast18280.refreshPlaybackViews(activity);
        activity.trackInfoTitle = item.title; 
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description; 
        Podcast18280.updateNowPlayingText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
