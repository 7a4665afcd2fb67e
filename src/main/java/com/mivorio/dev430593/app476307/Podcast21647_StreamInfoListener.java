/*
 * Download callback for one item's StreamInfoTask. The task calls onError before onStreamInfo, so
 * lastErrorHtml already holds a failed url when onTrackInfoLoaded receives the item and the
 * result. After any failure that result is StreamInfo.empty().
 */
package com.mivorio.dev430593.app476307;

/** Receives stream info updates and errors for an audio item */
final class Podcast21647_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast21647 podcast;
	final AudioItem item;

	Podcast21647_StreamInfoListener(Podcast21647 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.onTrackInfoLoaded(item, streamInfo);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		// Only codes -3 and -1 keep the url as lastErrorHtml; all other codes are ignored.
		if (statusCode == StreamInfoTask.ERROR_HTTP || statusCode == StreamInfoTask.ERROR_BAD_PAGE)
            podcast.lastErrorHtml = url;
	}
}
