package com.mivorio.dev430593.app476307;

final class Podcast12446_ShowTrackInfoRunnable
	implements Runnable
{

	final Podcast12446 podcast;
	final AudioItem val_item;

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.infoTitle = val_item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = val_item.description;
		podcast.showingInfo = true;
		podcast.showDialog(2);
	}

	Podcast12446_ShowTrackInfoRunnable(Podcast12446 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		val_item = audioitem;
	}
}
