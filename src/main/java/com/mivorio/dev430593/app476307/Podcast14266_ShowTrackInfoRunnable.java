/*
 * Swaps the metadata wait dialog for the track-info dialog using only what the AudioItem holds. It
 * writes the screen's shared trackInfo fields before the dialog is shown.
 */
package com.mivorio.dev430593.app476307;

final class Podcast14266_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast14266 podcast;

	Podcast14266_ShowTrackInfoRunnable(Podcast14266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		podcast.removeDialog(Podcast14266.DIALOG_WAIT_AUDIO_METADATA);
		podcast.trackInfoTitle = item.title;
		// Empty strings overwrite whatever an earlier track left in these shared fields.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast14266.DIALOG_TRACK_INFO);
	}
}
