/*
 * Closes Podcast12454's getting-track-info dialog and opens its track info dialog for one item.
 * All six track info fields are written first, so none keeps a value from an earlier item.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12454_ShowTrackInfoRunnable
	implements Runnable
{

	final Podcast12454 podcast;
	final AudioItem item;
	
	/**
	 * Fallback with no track info: only title and description come from the item, and every other
	 * field is cleared.
	 */
	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast12454.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// This is raised before showDialog, matching Podcast12454_TrackInfoListener.
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast12454.DIALOG_TRACK_INFO);
	}

	Podcast12454_ShowTrackInfoRunnable(Podcast12454 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
}
