package com.mivorio.dev430593.app476307;

final class Podcast18282$15 implements StreamInfoLoader.DownloadListener {
    final Podcast18282 podcast;
    final AudioItem item;

    Podcast18282$15(Podcast18282 podcast, AudioItem aitem) {
    	this.podcast = podcast;
    	item = aitem;
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
    	// Only error codes -3 and -1 keep the message in lastBadHtml; all other errors are
    	// ignored.
    	if ((errorCode == -3) || (errorCode == -1)) {
    		podcast.lastBadHtml = message;
    	}
    }

    @Override
    public final void onLoaded(StreamInfo info) {
    	Podcast18282.access$2700(podcast, item, info);
    }	// end onLoaded
}
