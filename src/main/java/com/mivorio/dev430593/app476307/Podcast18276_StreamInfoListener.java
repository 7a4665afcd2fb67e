/*
 * Relays a StreamInfoTask download result for one AudioItem to the Podcast18276 screen. Stream
 * info is shown for that item through showTrackInfo, and selected failures leave their string in
 * lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18276_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	final Podcast18276 podcast;
	final AudioItem audioItem;

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
	podcast.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// The message is kept only for codes -3 and -1. Other codes are ignored.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = url;
		}
	}

	Podcast18276_StreamInfoListener(Podcast18276 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
}
