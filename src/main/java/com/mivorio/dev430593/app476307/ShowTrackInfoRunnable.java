/*
 * Fills the track info fields of a Podcast12440 from an AudioItem's title and description alone,
 * clearing artist, album, year and the Shoutcast field, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Podcast12440 podcast;

	ShowTrackInfoRunnable(Podcast12440 podcast, AudioItem item)
	{
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		// Blanked so that values from an earlier track are not shown.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
