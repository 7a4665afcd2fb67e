/*
 * Replaces Podcast12459's dialog 3 with dialog 2 for one item without looked-up data. First it
 * writes all six track info fields, using empty strings for artist, album, year and shoutcast, and
 * sets showingTrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12459_ShowTrackInfoRunnable implements Runnable {
    final Podcast12459 podcast;
    final AudioItem item;

    Podcast12459_ShowTrackInfoRunnable(Podcast12459 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTitle = item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
