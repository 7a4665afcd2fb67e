package com.mivorio.dev430593.app476307;

final class Podcast18276$15
	implements Downloader.DownloadListener
{
	final Podcast18276 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onDownloadFinished(DownloadResult downloadresult)
	{
	Podcast18276.access$2700(this$0, val$audioItem, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i)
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
