/*
 * Relays a StreamInfoTask download for one AudioItem: a result goes to the podcast screen's
 * showTrackInfo, and some errors are recorded.
 */
package com.mivorio.dev430593.app476307;

final class TrackDownloadListener
	implements StreamInfoTask.DownloadListener
	{
		final Podcast21645 podcast;
		final AudioItem item;
		
		TrackDownloadListener(final Podcast21645 podcast, AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public final void onStreamInfo(StreamInfo result)
		{
			podcast.showTrackInfo(item, result);
		}
		
		@Override
		public final void onError(final String url, final int statusCode)
		{
			// Only HTTP and bad-page errors store the URL in lastBadHtml; any other status code is
			// ignored.
			if ((statusCode == StreamInfoTask.ERROR_HTTP) || (statusCode == StreamInfoTask.ERROR_BAD_PAGE))
			{
				podcast.lastBadHtml = url;
			}
		}
	}
