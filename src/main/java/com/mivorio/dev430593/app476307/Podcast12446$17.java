package com.mivorio.dev430593.app476307;

final class Podcast12446$17
	implements Runnable
{

	final Podcast12446 this$0;
	final AudioItem val_item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoTitle = val_item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val_item.description;
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}

	Podcast12446$17(Podcast12446 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val_item = audioitem;
	}
}
