package com.mivorio.dev430593.app476307;

final class Podcast20736$15 implements Downloader.DownloadListener {
	final Podcast20736 podcast;
	final AudioItem item;

	Podcast20736$15(Podcast20736 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		podcast.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String html, int badHtmlId) {
		// Only codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml
		// unchanged.
		if (badHtmlId == -3 || badHtmlId == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
