/*
 * Shows dialog 2 for one AudioItem on Podcast20735 using only the item's title and description.
 * run removes dialog 3, blanks artist, album, year and shoutcast, and sets showingTrackInfo before
 * dialog 2 is shown.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20735_ShowTrackInfoRunnable implements Runnable {
	final Podcast20735 podcast;
	final AudioItem item;
	
	 Podcast20735_ShowTrackInfoRunnable(final Podcast20735 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// Same result as a metadata callback with null metadata.
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description ;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
