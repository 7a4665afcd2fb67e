/*
 * For one AudioItem on Podcast20738, removes dialog 3, resets the info fields so that only
 * infoTitle and infoDescription carry item data, sets showingTrackInfo and shows dialog 2. This
 * matches Podcast20738_TrackInfoListener with a null TrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20738_ShowTrackInfoRunnable implements Runnable {

    final Podcast20738 podcast;
    final AudioItem item;

    Podcast20738_ShowTrackInfoRunnable(final Podcast20738 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and description.
        podcast.removeDialog(3);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
