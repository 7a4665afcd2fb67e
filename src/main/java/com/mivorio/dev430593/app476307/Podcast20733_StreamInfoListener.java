/*
 * Links one StreamInfoTask download to a Podcast20733 and one AudioItem. A result goes with the
 * captured item to the owner's showTrackInfo. A qualifying error only overwrites the owner's
 * lastBadHtml with its text.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20733_StreamInfoListener implements StreamInfoTask.DownloadListener {

	final Podcast20733 podcast;

	final AudioItem item;

	Podcast20733_StreamInfoListener(Podcast20733 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String error, int errCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		if (errCode == StreamInfoTask.ERROR_HTTP || errCode == StreamInfoTask.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = error;
		}
	}

}
