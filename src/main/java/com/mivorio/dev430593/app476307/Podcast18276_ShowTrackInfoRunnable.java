/*
 * Fallback for the Podcast18276 screen: closes dialog 3 and shows dialog 2 built only from the
 * AudioItem. It writes the screen's shared trackInfo fields and showingTrackInfo before the dialog
 * opens.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18276_ShowTrackInfoRunnable
	implements Runnable
{
	final Podcast18276 podcast;
	final AudioItem audioItem;

	@Override
	public final void run()
	{

		// Same as showing loaded track info, but with only the item's own title and description.
		podcast.removeDialog(3);
		podcast.trackInfoTitle = audioItem.title;
		// Blank strings overwrite earlier values.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	
	}

	Podcast18276_ShowTrackInfoRunnable(Podcast18276 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
}
