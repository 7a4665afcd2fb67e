/*
 * Replaces the DIALOG_GETTING_TRACK_INFO dialog of Podcast20736 with DIALOG_TRACK_INFO for one
 * AudioItem, filling the trackInfo fields from the item alone. The field state equals what
 * Podcast20736_TrackInfoListener writes for a null TrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20736_ShowTrackInfoRunnable implements Runnable {
	final Podcast20736 podcast;
	final AudioItem item;

	Podcast20736_ShowTrackInfoRunnable(Podcast20736 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast20736.DIALOG_GETTING_TRACK_INFO);
		// This path has no track info.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast20736.DIALOG_TRACK_INFO);
	}
}
