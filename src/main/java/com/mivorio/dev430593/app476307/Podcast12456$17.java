package com.mivorio.dev430593.app476307;

final class Podcast12456$17 implements Runnable {

    final Podcast12456 podcast;

	final AudioItem item;

	Podcast12456$17(Podcast12456 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description with all other fields blank.
		podcast.removeDialog(3);
		Podcast12456.resetTrackInfoState(podcast);
		// Called before the fields are set, whereas the TrackInfoListener path calls it after.
		Podcast12456.updateTrackInfoDisplay(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast12456.refreshTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}


}
