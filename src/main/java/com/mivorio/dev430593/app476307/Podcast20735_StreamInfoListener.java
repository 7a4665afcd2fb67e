/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem. A StreamInfo is forwarded
 * with the item to podcast.showTrackInfo. An error shows nothing to the user and can only record
 * the response text in podcast.lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20735_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast20735 podcast;
	final AudioItem item;
	
	Podcast20735_StreamInfoListener(final Podcast20735 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.podcast.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String response, final int code) {
		// Only codes -3 and -1 keep the response text in lastBadHtml; every other error is
		// dropped.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) this.podcast.lastBadHtml = response;
	}
}
