/*
 * Hands a StreamInfoTask result for the item captured at construction to
 * Podcast12456.showTrackInfo. An error of a listed kind only stores its string on Podcast12456,
 * replacing any earlier one.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12456_StreamInfoListener implements StreamInfoTask.DownloadListener {


    final Podcast12456 podcast;

	final AudioItem item;

	Podcast12456_StreamInfoListener(Podcast12456 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Keeps the response body only for status codes -3 and -1. Other codes leave lastBad7Html
		// unchanged.
		if (statusCode == StreamInfoTask.ERROR_HTTP || statusCode == StreamInfoTask.ERROR_BAD_PAGE) podcast.lastBad7Html = html;
	}


}
