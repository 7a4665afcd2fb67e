/*
 * Takes the result of a track info lookup for one AudioItem and writes it into the shared
 * trackInfo fields of Podcast20733. It then replaces the DIALOG_GETTING_TRACK_INFO dialog with
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20733_TrackInfoListener implements TrackInfoListener {

	final Podcast20733 podcast;

	final AudioItem item;

	Podcast20733_TrackInfoListener(Podcast20733 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(Podcast20733.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// trackInfoShoutcast is never read from trackInfo, so it is blanked on every call.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// All six fields and this flag are written before showDialog, so anything that reads them
		// while DIALOG_TRACK_INFO is shown sees this item's values.
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast20733.DIALOG_TRACK_INFO);
	}

}
