/*
 * Receives the result of a DownloadTask for one AudioItem and passes a completed download to the
 * podcast's showTrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class TrackDownloadListener implements DownloadTask.DownloadListener
{
	final AudioItem item;
	final Podcast12440 podcast;

	TrackDownloadListener(Podcast12440 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String message, int errorKey)
	{
		// Only error keys -3 and -1 keep the message in lastBadHtml; other errors are ignored.
		if (errorKey == -3 ||
			errorKey == -1)
		{
			podcast.lastBadHtml = message;
		}
	}

}
