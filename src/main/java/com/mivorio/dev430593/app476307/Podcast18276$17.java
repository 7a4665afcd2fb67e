package com.mivorio.dev430593.app476307;

final class Podcast18276$17
	implements Runnable
{
	final Podcast18276 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void run()
	{

		// Same as showing loaded track info, but with only the item's own title and description.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	
	}

	Podcast18276$17(Podcast18276 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val$audioItem = audioitem;
	}
}
