/*
 * Runnable that shows one item's track info without fetched tags, switching from
 * GETTING_TRACK_INFO_DIALOG to TRACK_INFO_DIALOG. Artist, album, year and Shoutcast are blanked so
 * no earlier track's values remain, and showingTrackInfo is set before the dialog opens.
 */
package com.mivorio.dev430593.app476307;

final class Podcast21647_ShowTrackInfoRunnable implements Runnable {
	final Podcast21647 podcast;
	final AudioItem item;

	Podcast21647_ShowTrackInfoRunnable(Podcast21647 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same dialog as the listener path, but with no track details: only title and description
		// come from the item.
		podcast.removeDialog(Podcast21647.GETTING_TRACK_INFO_DIALOG);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast21647.TRACK_INFO_DIALOG);
	}
}
