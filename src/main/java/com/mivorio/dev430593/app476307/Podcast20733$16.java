package com.mivorio.dev430593.app476307;

final class Podcast20733$16 implements TrackInfoListener {

	final Podcast20733 podcast;

	final AudioItem item;

	Podcast20733$16(Podcast20733 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast20733.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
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
		Podcast20733.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast20733.access$4900(podcast);
		podcast.showDialog(2);
	}

}
