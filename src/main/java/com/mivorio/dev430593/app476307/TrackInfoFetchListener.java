package com.mivorio.dev430593.app476307;

final class TrackInfoFetchListener implements TrackMetadataListener {
	private final Podcast12455 podcast;
	private final AudioItem item;

	TrackInfoFetchListener(Podcast12455 _podcast, AudioItem _item) {
		podcast = _podcast;
		item = _item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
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
		podcast.prepareTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoView();
		podcast.showDialog(2);
	}

}
