/*
 * Runs on Podcast20740 for one AudioItem: it removes dialog 3, writes all six trackInfo fields and
 * showingTrackInfo, and shows dialog 2. The result equals Podcast20740_TrackInfoListener called
 * with a null TrackInfo.
 */
package com.mivorio.dev430593.app476307;

// Shows the track info dialog with only the item's own title and description.
final class Podcast20740_ShowTrackInfoRunnable implements Runnable {

    final Podcast20740 podcast;
    final AudioItem item;

    Podcast20740_ShowTrackInfoRunnable(Podcast20740 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display path as the track info listener, but without fetched info.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        // Cleared so details from a previously shown item do not carry over.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The flag is raised before showDialog(2), so it is already true while that call runs.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
