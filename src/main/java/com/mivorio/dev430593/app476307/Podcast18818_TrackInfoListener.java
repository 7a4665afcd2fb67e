/*
 * Receives the metadata lookup result for one AudioItem, fills the owning Podcast18818's track
 * fields, and then opens DIALOG_TRACK_INFO to display them. The order is the removed dialog first,
 * the fields next, and showingTrackInfo and the new dialog last, so the dialog never opens on
 * half-written fields.
 */
package com.mivorio.dev430593.app476307;

/**
 * Shows the track details dialog once metadata arrives, in place of dialog 3.
 */
final class Podcast18818_TrackInfoListener implements TrackInfoListener {

	private final Podcast18818 podcast;
	private final AudioItem track;

	Podcast18818_TrackInfoListener(final Podcast18818 podcast, final AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(Podcast18818.DIALOG_GETTING_TRACK_INFO);
		podcast.trackTitle = track.title;
		// With null metadata, artist, album and year are blanked so values from an earlier track
		// don't show.
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}

		// Blanked on every call; trackInfo is never read for this field.
		podcast.trackShoutcast = "";
		// Title and description always come from the AudioItem, not from the metadata.
		podcast.trackDescription = track.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast18818.DIALOG_TRACK_INFO);
	}

}
