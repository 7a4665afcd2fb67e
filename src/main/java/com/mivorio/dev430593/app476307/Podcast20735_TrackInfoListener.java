/*
 * Turns the result of a track info lookup for one AudioItem into the trackInfo fields of
 * Podcast20735 and opens dialog 2. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo when one is given. Podcast20735_ShowTrackInfoRunnable writes
 * the same fields for the case with no metadata.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20735_TrackInfoListener implements TrackInfoListener {
	final Podcast20735 podcast;
	final AudioItem item;
	
	 Podcast20735_TrackInfoListener(final Podcast20735 podcast, AudioItem audioItem) {
		this.podcast=podcast;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so values from an earlier item do not carry
		// over; shoutcast is always cleared.
		if (metadata != null) {
			this.podcast.trackInfoArtist = metadata.artist;
			this.podcast.trackInfoAlbum = metadata.album;
			this.podcast.trackInfoYear = metadata.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description ;
		// Set before showDialog(2) is called.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
