/*
 * Shows dialog 2 for one AudioItem on Podcast20739 after removing dialog 3. It writes every
 * trackInfo field and showingTrackInfo, so nothing from an earlier item remains.
 */
package com.mivorio.dev430593.app476307;

/**
 * This shows the same dialog as Podcast20739_TrackInfoListener with no track info. Only the title and description
 * come from the item, and every other field is emptied.
 */
final class Podcast20739_ShowTrackInfoRunnable implements Runnable {
    Podcast20739_ShowTrackInfoRunnable(Podcast20739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2), so it is already true while that call
        // runs.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast20739 podcast;
    final AudioItem item;
}
