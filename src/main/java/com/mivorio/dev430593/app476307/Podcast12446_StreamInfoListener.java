/*
 * Forwards a StreamInfoTask download result, paired with the item given at construction, to
 * Podcast12446.showTrackInfo.
 */
package com.mivorio.dev430593.app476307;

/**
 * Stream info listener bound to a single AudioItem.
 */
final class Podcast12446_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	final Podcast12446 podcast;
	final AudioItem item;
	
	Podcast12446_StreamInfoListener(Podcast12446 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -1 and -3 record the URL in lastFailedUrl; other codes are ignored.
		if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
			podcast.lastFailedUrl = url;
	}
}
