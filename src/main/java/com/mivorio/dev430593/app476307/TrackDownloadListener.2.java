/*
 * Passes stream details for one audio item to the podcast screen through showTrackInfo, and keeps
 * the HTML on the podcast as lastBadHtml when the status is -3 or -1; any other status is ignored.
 */
package com.mivorio.dev430593.app476307;

final class TrackDownloadListener implements StreamInfoFetcher.DownloadListener {
	
	private final Podcast12443 podcast;
	private final AudioItem item;

	TrackDownloadListener(Podcast12443 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(String html, int status) {
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}

}
