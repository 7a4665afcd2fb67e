/*
 * Callback on a StreamInfoTask download for one AudioItem of Podcast20741. Success hands the
 * StreamInfo and the item to podcast.showTrackInfo. onError neither dismisses a dialog nor shows a
 * message; it only records url in lastBadHtml for ERROR_HTTP or ERROR_BAD_PAGE.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20741_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast20741 podcast;
	final AudioItem item;

	Podcast20741_StreamInfoListener(Podcast20741 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.podcast.showTrackInfo(this.item, streamInfo);
		return;
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 keep the url in lastBadHtml. Other codes leave it unchanged.
		if (statusCode == StreamInfoTask.ERROR_HTTP || statusCode == StreamInfoTask.ERROR_BAD_PAGE) {
			this.podcast.lastBadHtml = url;
		}
	}
}
