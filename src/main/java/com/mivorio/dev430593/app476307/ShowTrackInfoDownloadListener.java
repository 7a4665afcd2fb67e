/*
 * Passes a StreamInfoTask result for one AudioItem to the owner's showTrackInfo; on an HTTP or
 * bad-page error it stores the message in the owner's lastHtml and shows nothing.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final AudioItem item;
	final Podcast12441 owner;

	ShowTrackInfoDownloadListener(Podcast12441 owner, AudioItem item) {
		this.owner =
			owner;
		this.item =
			item;
	}

	@Override
	public final void onStreamInfo(StreamInfo downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
			owner.lastHtml = message;
		}
	}
}
