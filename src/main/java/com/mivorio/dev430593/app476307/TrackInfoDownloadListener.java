/*
 * Passes a stream-info download result for one audio item to Podcast12455: on success its info is
 * shown, and on HTTP or bad-page errors the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Podcast12455 podcast;
	private final AudioItem item;

	TrackInfoDownloadListener(Podcast12455 _podcast, AudioItem _item) {
		podcast = _podcast;
		item = _item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Error codes other than these two are ignored.
		if (error == StreamInfoTask.ERROR_HTTP || error == StreamInfoTask.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = badHtml;
		}
	}

}
