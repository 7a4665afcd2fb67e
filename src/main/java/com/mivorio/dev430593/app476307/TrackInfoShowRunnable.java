/*
 * Shows the track info dialog for one item without looked-up details: after closing the progress
 * dialog it takes the title and description from the item, sets artist, album, year and shoutcast
 * blank, and marks track info as showing.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoShowRunnable implements Runnable {
	
	private final Podcast12443 podcast;
	private final AudioItem item;
	
	TrackInfoShowRunnable(Podcast12443 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast12443.PROGRESS_DIALOG);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast12443.SHOW_TRACK_INFO_DIALOG);
	}

}
