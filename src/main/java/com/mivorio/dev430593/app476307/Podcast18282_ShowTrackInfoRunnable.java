/*
 * Runnable used when a Podcast18282 must show track info without looked-up metadata. It overwrites
 * every track info field on the owner and blanks artist, album, year and shoutcast, so values from
 * an earlier track cannot reach the dialog.
 */
package com.mivorio.dev430593.app476307;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Podcast18282_ShowTrackInfoRunnable implements Runnable {
    final Podcast18282 podcast;
    final AudioItem item;

    Podcast18282_ShowTrackInfoRunnable(Podcast18282 podcast, AudioItem audioItem) {
    	this.podcast = podcast;
    	item = audioItem;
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
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
    }
}
