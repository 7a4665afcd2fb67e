/*
 * Shows the info dialog for one item without looked-up data: after the progress dialog is removed,
 * title and description come from the item and the other fields become empty strings.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12446_ShowTrackInfoRunnable
	implements Runnable
{

	final Podcast12446 podcast;
	final AudioItem item;

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast12446.DIALOG_GETTING_TRACK_INFO);
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.showingInfo = true;
		podcast.showDialog(Podcast12446.DIALOG_TRACK_INFO);
	}

	Podcast12446_ShowTrackInfoRunnable(Podcast12446 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
}
