/*
 * Runnable that displays track info for one AudioItem on a Podcast20733 without a lookup. It
 * closes DIALOG_GETTING_TRACK_INFO and blanks artist, album, year and shoutcast so no earlier
 * track's values remain. It opens DIALOG_TRACK_INFO after showingTrackInfo is set.
 */
package com.mivorio.dev430593.app476307;

/**
 * Opens the same dialog 2 as a null trackInfo load would. Only the title and description are
 * filled from the item.
 */
final class Podcast20733_ShowTrackInfoRunnable implements Runnable {

	final Podcast20733 podcast;

	final AudioItem item;

	Podcast20733_ShowTrackInfoRunnable(Podcast20733 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast20733.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast20733.DIALOG_TRACK_INFO);
	}

}
