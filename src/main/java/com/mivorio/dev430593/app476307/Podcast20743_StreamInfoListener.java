/*
 * Relays a StreamInfoTask download for one AudioItem on Podcast20743. Success goes to
 * activity.showTrackInfo together with the item, and an error removes no dialog and shows nothing
 * here.
 */
package com.mivorio.dev430593.app476307;

/**
 * Callback for a stream info lookup on one audio item. A successful result goes back to the
 * activity together with that item.
 */
final class Podcast20743_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final /* synthetic */ Podcast20743 activity;
	final /* synthetic */ AudioItem item;
	
	Podcast20743_StreamInfoListener(final Podcast20743 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.activity.showTrackInfo(this.item, streamInfo);
	}
	
	/**
	 * Example: code ERROR_HTTP replaces lastBadHtml with url, while any other code leaves an
	 * earlier lastBadHtml in place.
	 */
	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -3 and -1 keep the url. Other codes are ignored.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
    		this.activity.lastBadHtml = url;
    	}
	}
}
