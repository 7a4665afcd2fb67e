/*
 * Runs on Podcast20741 for one AudioItem: it removes DIALOG_ID_GETTING_TRACK_INFO, writes
 * infoTitle and infoDescription from the item and blanks the other info fields. It then sets
 * showingTrackInfo and shows DIALOG_ID_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20741_ShowTrackInfoRunnable implements Runnable {
	final Podcast20741 podcast;
	final AudioItem item;

	Podcast20741_ShowTrackInfoRunnable(Podcast20741 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the track-info listener but with no metadata: only title and description are
		// filled.
		this.podcast.removeDialog(Podcast20741.DIALOG_ID_GETTING_TRACK_INFO);

		this.podcast.infoTitle = this.item.title;
		this.podcast.infoArtist = "";
		this.podcast.infoAlbum = "";
		this.podcast.infoYear = "";
		this.podcast.infoShoutcast = "";
		this.podcast.infoDescription = this.item.description;

		// Set before showDialog, so the flag is already true while that call runs.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast20741.DIALOG_ID_TRACK_INFO);
	}
}
