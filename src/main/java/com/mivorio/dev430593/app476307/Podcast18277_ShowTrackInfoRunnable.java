/*
 * Runs when the Podcast18277 screen must show track info without fetched metadata. It works
 * through the screen's shared trackInfo fields and showingTrackInfo flag, which it writes before
 * G_SHOW_TRACK_INFO is shown.
 */
package com.mivorio.dev430593.app476307;

/**
 * Shows dialog 2 with only the item's title and description, with all other fields blank.
 */
final class Podcast18277_ShowTrackInfoRunnable
    implements Runnable
{
    final Podcast18277 podcast;
    final AudioItem item;

    Podcast18277_ShowTrackInfoRunnable(Podcast18277 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // The wait dialog is removed first, before any field is written or the info dialog is
        // requested.
        podcast.removeDialog(Podcast18277.G_GETTING_TRACK_INFO);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast18277.G_SHOW_TRACK_INFO);
    }
}
