package com.mivorio.dev430593.app476307;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the TrackInfoListener path,
 * access$4900 runs before the fields are set.
 */
final class Podcast18282$17 implements Runnable {
    final Podcast18282 podcast;
    final AudioItem item;

    Podcast18282$17(Podcast18282 podcast, AudioItem aitem) {
    	this.podcast = podcast;
    	item = aitem;
    }

    @Override
    public final void run() {
    	podcast.removeDialog(3);
    	Podcast18282.access$4700(podcast);
    	Podcast18282.access$4900(podcast);
    	podcast.trackInfoTitle = item.title;
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	Podcast18282.access$4500(podcast);
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
    }
}
