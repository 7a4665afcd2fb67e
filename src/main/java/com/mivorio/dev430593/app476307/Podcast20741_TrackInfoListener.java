/*
 * Completes a track info lookup for one AudioItem on Podcast20741. It removes
 * DIALOG_ID_GETTING_TRACK_INFO, fills the info fields from the item and the TrackInfo, and shows
 * DIALOG_ID_TRACK_INFO. Podcast20741_ShowTrackInfoRunnable writes the same fields without a
 * TrackInfo, and Podcast20741_TrackInfoErrorRunnable covers the failure case.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20741_TrackInfoListener implements TrackInfoListener {
	final Podcast20741 podcast;
	final AudioItem item;

	Podcast20741_TrackInfoListener(Podcast20741 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(Podcast20741.DIALOG_ID_GETTING_TRACK_INFO);

		this.podcast.infoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year rather than leaving values from the
		// previous track.
		if (trackInfo != null) {
			this.podcast.infoArtist = trackInfo.artist;
			this.podcast.infoAlbum = trackInfo.album;
			this.podcast.infoYear = trackInfo.year;
		} else {
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoYear = "";
		}
		// infoShoutcast is never taken from trackInfo, so it is blanked on every call.
		this.podcast.infoShoutcast = "";

		this.podcast.infoDescription = this.item.description;
		// This flag is set before showDialog, so the dialog sees the track info as showing.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast20741.DIALOG_ID_TRACK_INFO);
		return;
	}
}
