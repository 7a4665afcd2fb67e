/*
 * Replaces Podcast12456's dialog 3 with dialog 2 for one item. First it overwrites all six track
 * info fields, using empty strings for those the item does not supply, and sets showingTrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12456_ShowTrackInfoRunnable implements Runnable {

    final Podcast12456 podcast;

	final AudioItem item;

	Podcast12456_ShowTrackInfoRunnable(Podcast12456 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description with all other fields blank.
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
