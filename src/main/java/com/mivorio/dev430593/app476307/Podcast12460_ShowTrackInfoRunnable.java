/*
 * Swaps Podcast12460's get-track-info dialog for its track info dialog for one item with no
 * looked-up data. Every track info field is written first: title and description from the item,
 * empty strings for the rest.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12460_ShowTrackInfoRunnable implements Runnable {
	final Podcast12460 podcast;
	final AudioItem item;

	Podcast12460_ShowTrackInfoRunnable(Podcast12460 podcast, AudioItem item) {
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast12460.DIALOG_GET_TRACK_INFO);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast12460.DIALOG_TRACK_INFO);
	}
}
