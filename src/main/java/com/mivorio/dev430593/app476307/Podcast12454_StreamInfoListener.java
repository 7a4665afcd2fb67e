/*
 * Delivers a StreamInfoTask download result for the item fixed at construction to
 * Podcast12454.showTrackInfo, pairing the result with that item.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12454_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	
	final Podcast12454 podcast;
	final AudioItem item;
	
	
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	/**
	 * Other error codes are dropped silently; only -3 and -1 keep the raw response on the
	 * activity.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		// Keep the response for these error codes
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
			// Each matching error replaces the previous string. No dialog is touched on this path.
			podcast.lastBadHtml = html;
		}
	}

	Podcast12454_StreamInfoListener(Podcast12454 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
}
