/*
 * Callback for a StreamInfoTask download for one AudioItem on Podcast20736. On success it hands
 * the StreamInfo and the item to podcast.showTrackInfo. On failure it removes no dialog and shows
 * nothing, only recording the HTML for ERROR_HTTP or ERROR_BAD_PAGE.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20736_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast20736 podcast;
	final AudioItem item;

	Podcast20736_StreamInfoListener(Podcast20736 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int badHtmlId) {
		// Only codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml
		// unchanged.
		if (badHtmlId == StreamInfoTask.ERROR_HTTP || badHtmlId == StreamInfoTask.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = html;
		}
	}
}
