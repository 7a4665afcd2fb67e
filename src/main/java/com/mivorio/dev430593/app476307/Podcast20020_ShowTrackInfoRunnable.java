/*
 * Opens DIALOG_TRACK_INFO for one AudioItem on a Podcast20020 without any lookup result. Only the
 * item's title and description are used. Every other track info field is blanked so nothing from
 * an earlier track shows.
 */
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
		podcast.removeDialog(Podcast20020.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast20020.DIALOG_TRACK_INFO);
	}
}
