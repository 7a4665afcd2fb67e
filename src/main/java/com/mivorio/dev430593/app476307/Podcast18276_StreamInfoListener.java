package com.mivorio.dev430593.app476307;

final class Podcast18276_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	final Podcast18276 podcast;
	final AudioItem audioItem;

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
	podcast.showTrackInfo(audioItem, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// The message is kept only for codes -3 and -1. Other codes are ignored.
		if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = s;
		}
	}

	Podcast18276_StreamInfoListener(Podcast18276 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		this.audioItem = audioitem;
	}
}
