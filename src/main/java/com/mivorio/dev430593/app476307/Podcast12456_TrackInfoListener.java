/*
 * Turns a TrackInfo lookup for the captured item into Podcast12456's track info fields and
 * replaces dialog 3 with dialog 2. A null result gives the same fields as
 * Podcast12456_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12456_TrackInfoListener implements TrackInfoListener {


    final Podcast12456 podcast;

	final AudioItem item;

	Podcast12456_TrackInfoListener(Podcast12456 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings. Title and description always
		// come from the item.
		if (info != null) {
			// These are copied as they are, so a null value inside a non-null info stays null.
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always cleared, whether or not info was found.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// This is raised on both branches before the dialog is shown.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}


}
