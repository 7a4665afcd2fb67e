/*
 * Callback for one StreamInfoTask download on a Podcast20020. Success calls the owner's
 * showTrackInfoDialog. Failure uses an early return, so only the two listed codes reach the
 * lastBadHtml write.
 */
package com.mivorio.dev430593.app476307;

/**
 * Download listener bound to one item; completion is forwarded to the podcast together with that
 * item.
 */
final class Podcast20020_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Podcast20020 podcast;
	final AudioItem item;
	Podcast20020_StreamInfoListener(Podcast20020 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo result) {
		podcast.showTrackInfoDialog(item, result);
	}
	@Override
	public final void onError(String tag, int status) {
		// Only statuses -3 and -1 record the tag as lastBadHtml; any other failure is ignored.
		if (status != StreamInfoTask.ERROR_HTTP && status != StreamInfoTask.ERROR_BAD_PAGE) return;
		// Overwrites any earlier stored text.
		podcast.lastBadHtml = tag;
	}
}
