/*
 * Download callback for a StreamInfoTask started for one item. The task calls onError before
 * onStreamInfo, so a failed lookup first stores its url in lastBadHtml. It then still hands
 * StreamInfo.empty() to showTrackInfo, which therefore runs with lastBadHtml already current.
 */
package com.mivorio.dev430593.app476307;

/**
	Passes the download result for the item on to the activity and
	remembers the address of a failed download.
*/
final class Podcast21646_StreamInfoListener implements StreamInfoTask.DownloadListener
{

	Podcast21646 podcast;
	private final AudioItem item;

	Podcast21646_StreamInfoListener(final Podcast21646 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo result)
	{
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String url, final int statusOrError)
	{
		// Only status values -3 and -1 record the url as the last bad one. Every other value is
		// ignored.
		if (statusOrError == StreamInfoTask.ERROR_HTTP)
		{
			this.podcast.lastBadHtml = url;
		}
		else if (statusOrError == StreamInfoTask.ERROR_BAD_PAGE)
		{
			this.podcast.lastBadHtml = url;
		}
	}
}
