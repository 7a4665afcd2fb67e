package com.mivorio.dev430593.app476307;

final class Podcast20735$15 implements StreamInfoTask.DownloadListener {
	final Podcast20735 this$0;
	final AudioItem val$item;
	
	Podcast20735$15(final Podcast20735 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		val$item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.this$0.showTrackInfo(val$item, info);
	}
	
	@Override
	public final void onError(final String response, final int code) {
		// Only codes -3 and -1 keep the response text in lastBadHtml; every other error is
		// dropped.
		if (code == -3 || code == -1) this.this$0.lastBadHtml = response;
	}
}
