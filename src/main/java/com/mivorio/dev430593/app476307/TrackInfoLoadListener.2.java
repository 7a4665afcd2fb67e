/*
 * Fills the activity's track-info fields once a lookup finishes. Title and description come from
 * the item. Artist, album and year come from the loaded info, or are blank when info is null, and
 * shoutcast is always blank. It then updates the now-playing text, marks info as showing,
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast18280 activity;

    TrackInfoLoadListener(Podcast18280 theActivity, AudioItem theItem)
    {
        activity = theActivity;
        item = theItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) 
    {
        activity.removeDialog(3);
        Podcast18280.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title; 
        if (info != null) {
            activity.trackInfoArtist = info.artist; 
            activity.trackInfoAlbum = info.album; 
            activity.trackInfoYear = info.year; 
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description; 
        Podcast18280.updateNowPlayingText(activity);
        activity.showingTrackInfo = true;
        Podcast18280.refreshPlaybackViews(activity);
        activity.showDialog(2);
    }
}
