package com.mivorio.dev430593.app476307;

final class Podcast14266_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Podcast14266 podcast;

	Podcast14266_TrackInfoListener(Podcast14266 paramPodcast14266, AudioItem paramAudioItem) {
		podcast = paramPodcast14266;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2. It shows the item's title and description, with
		// empty artist, album and year.
		if (paramTrackInfo != null) {
			podcast.trackInfoArtist = paramTrackInfo.artist;
			podcast.trackInfoAlbum = paramTrackInfo.album;
			podcast.trackInfoYear = paramTrackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whatever track info came back.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
