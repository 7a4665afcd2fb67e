/*
 * Completes a track info lookup for one AudioItem on Podcast20736. It removes
 * DIALOG_GETTING_TRACK_INFO, writes title and description from the item and artist, album and year
 * from the TrackInfo, sets showingTrackInfo and shows DIALOG_TRACK_INFO. Every field is written on
 * each call, so no value from an earlier item survives.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20736_TrackInfoListener implements TrackInfoListener {
	final Podcast20736 podcast;
	final AudioItem item;

	Podcast20736_TrackInfoListener(Podcast20736 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(Podcast20736.DIALOG_GETTING_TRACK_INFO);
		// A null trackInfo gives empty strings rather than nulls, and the shoutcast field is
		// always blank here.
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		// Dialog 3 is removed first so it is not left open under dialog 2.
		podcast.showDialog(Podcast20736.DIALOG_TRACK_INFO);
	}
}
