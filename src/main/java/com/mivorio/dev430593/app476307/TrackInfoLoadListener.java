/*
 * Handles a track info result for one audio item: it closes the progress dialog, fills the
 * podcast's track info fields and opens the track info dialog. The title and description always
 * come from the item, while artist, album and year come from the result or are set blank when it
 * is null.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoLoadListener implements TrackInfoListener {
	
	private final Podcast12443 podcast;
	
	private final AudioItem item;
	
	TrackInfoLoadListener(Podcast12443 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(Podcast12443.PROGRESS_DIALOG);
		podcast.trackInfoTitle = item.title;
		if (trackInfo == null) {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		} else {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		// The shoutcast field is cleared in both cases, so no value from an earlier track remains.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast12443.SHOW_TRACK_INFO_DIALOG);
	}

}
