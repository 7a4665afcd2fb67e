/*
 * Turns a TrackInfo lookup for the item given at construction into Podcast12460's track info
 * fields and shows the track info dialog. A null result gives the same fields as
 * Podcast12460_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12460_TrackInfoListener implements TrackInfoListener {
	final Podcast12460 podcast;
	final AudioItem item;

	Podcast12460_TrackInfoListener(Podcast12460 podcast, AudioItem item) {
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(Podcast12460.DIALOG_GET_TRACK_INFO);
		this.podcast.trackInfoTitle = this.item.title;
		// With no track info, the fields are blanked so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			// These are copied as they are, so a null value inside a non-null trackInfo stays
			// null.
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// This is blank on both branches, because trackInfo supplies no shoutcast value.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// The fields must be filled in before the dialog is shown.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast12460.DIALOG_TRACK_INFO);
	}
}
