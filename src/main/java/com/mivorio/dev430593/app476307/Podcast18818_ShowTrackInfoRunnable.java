/*
 * Shows track details for one AudioItem on a Podcast18818 without any metadata lookup. It closes
 * DIALOG_GETTING_TRACK_INFO, writes the owner's track fields from the item alone, and then opens
 * DIALOG_TRACK_INFO, which reads those fields.
 */
package com.mivorio.dev430593.app476307;

/**
 * Shows track details without metadata. The fields are blanked so an earlier track's values don't
 * carry over.
 */
final class Podcast18818_ShowTrackInfoRunnable implements Runnable {

	private final Podcast18818 podcast;
	private final AudioItem track;

	Podcast18818_ShowTrackInfoRunnable(final Podcast18818 podcast, final AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast18818.DIALOG_GETTING_TRACK_INFO);
		podcast.trackTitle = track.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = track.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast18818.DIALOG_TRACK_INFO);
	}

}
