package com.mivorio.dev430593.app476307;

final class Podcast18276$15
	implements StreamInfoTask.DownloadListener
{
	final Podcast18276 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
	this$0.showTrackInfo(val$audioItem, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// The message is kept only for codes -3 and -1. Other codes are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}

	Podcast18276$15(Podcast18276 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val$audioItem = audioitem;
	}
}
