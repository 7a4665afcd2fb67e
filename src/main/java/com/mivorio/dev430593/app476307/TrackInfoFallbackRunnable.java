/*
 * Fills Podcast12455's track-info fields from the item's own title and description only, with
 * artist, album, year and shoutcast left empty. It then marks the info as showing and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoFallbackRunnable implements Runnable {
	private final Podcast12455 podcast;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Podcast12455 _podcast, AudioItem item) {
		podcast = _podcast;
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
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);

	}
}
