/*
 * Takes a fetched TrackInfo and fills Podcast12455's track-info fields with the item's title and
 * description plus the fetched artist, album and year. It then marks the info as showing and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoFetchListener implements TrackInfoListener {
	private final Podcast12455 podcast;
	private final AudioItem item;

	TrackInfoFetchListener(Podcast12455 _podcast, AudioItem _item) {
		podcast = _podcast;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so the display matches the fallback
		// runnable.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
