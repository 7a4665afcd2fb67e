/*
 * Connects a StreamInfoTask download to a Podcast18818 for one AudioItem. The captured track
 * travels with the result into the owner's showTrackInfo. The only effect of a failure is a write
 * to the owner's lastHtml field.
 */
package com.mivorio.dev430593.app476307;

/**
 * Listener that passes fetched track info to the screen and keeps the HTML for two response codes.
 */
final class Podcast18818_StreamInfoListener implements StreamInfoTask.DownloadListener {

	private final Podcast18818 podcast;
	private final AudioItem track;

	Podcast18818_StreamInfoListener(final Podcast18818 podcast, final AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		podcast.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// HTML is kept only for codes -3 and -1; other codes leave lastHtml as it was.
		if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
			// Overwrites the previous value; only the most recent qualifying error is kept.
			podcast.lastHtml = html;
		}
	}

}
