package com.mivorio.dev430593.app476307;

final class Podcast20741$15 implements StreamInfoTask.DownloadListener {
	final Podcast20741 this$0;
	final AudioItem val$item;

	Podcast20741$15(Podcast20741 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.val$item, streamInfo);
		return;
	}

	@Override
	public final void onError(String stringContent, int statusCode) {
		// Only codes -3 and -1 keep the downloaded text in lastBadHtml. Other codes leave it
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = stringContent;
		}
	}
}
