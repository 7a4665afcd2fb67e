/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem. Stream info goes to the
 * screen's showTrackInfo for that item, while some failures keep their string in the screen's
 * lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast14266_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Podcast14266 podcast;

	Podcast14266_StreamInfoListener(Podcast14266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_BAD_PAGE))
			podcast.lastBadHtml = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}
}
