/*
 * Sends a StreamInfoTask result, paired with the item captured at construction, to
 * Podcast12460.showTrackInfo. Errors are only recorded.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12460_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast12460 podcast;

	Podcast12460_StreamInfoListener(Podcast12460 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status codes -3 and -1 keep the error body; all other codes are ignored.
		if (status == StreamInfoTask.ERROR_HTTP || status == StreamInfoTask.ERROR_BAD_PAGE) {
			// This replaces any earlier value. This path removes no dialog and shows nothing to
			// the user.
			this.podcast.lastErrorHtml = html;
		}
	}	
}
