/*
 * Applies a track info result for one AudioItem to a Podcast20020 and opens DIALOG_TRACK_INFO. All
 * fields are written, with blanks replacing missing metadata, before showingTrackInfo is set and
 * the dialog opens, so the dialog never reads stale values.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20020_TrackInfoListener implements TrackInfoListener {
	final Podcast20020 podcast;
	final AudioItem item;
	Podcast20020_TrackInfoListener(Podcast20020 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(Podcast20020.DIALOG_GETTING_TRACK_INFO);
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
		// Always blank on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast20020.DIALOG_TRACK_INFO);
	}
}
