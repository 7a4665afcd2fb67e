/*
 * Replaces Podcast12457's dialog 3 with dialog 2 for one item without looked-up data. Title and
 * description come from the item, and artist, album, year and shoutcast become empty strings.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12457_ShowTrackInfoRunnable implements Runnable {
    final Podcast12457 podcast;
    final AudioItem item;

    Podcast12457_ShowTrackInfoRunnable(final Podcast12457 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the listener with null track info.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // This is set before showDialog, as in the listener.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
