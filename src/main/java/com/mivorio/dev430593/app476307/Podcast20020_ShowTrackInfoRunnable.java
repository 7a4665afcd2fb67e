package com.mivorio.dev430593.app476307;

final class Podcast20020_ShowTrackInfoRunnable implements Runnable {
	final Podcast20020 podcast;
	final AudioItem item;
	Podcast20020_ShowTrackInfoRunnable(Podcast20020 podcast, AudioItem item) {
		this.podcast = podcast;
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
