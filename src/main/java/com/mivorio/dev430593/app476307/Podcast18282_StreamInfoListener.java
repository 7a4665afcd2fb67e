/*
 * Callback for one StreamInfoTask download on behalf of a Podcast18282 and one AudioItem.
 * onStreamInfo forwards the result with the captured item to the owner's showTrackInfo. onError
 * only stores a message in the owner's lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18282_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast18282 podcast;
    final AudioItem item;

    Podcast18282_StreamInfoListener(Podcast18282 podcast, AudioItem audioItem) {
    	this.podcast = podcast;
    	item = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
    	// Only error codes -3 and -1 keep the message in lastBadHtml; all other errors are
    	// ignored.
    	if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
    		// Replaces any earlier stored message.
    		podcast.lastBadHtml = message;
    	}
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
    	podcast.showTrackInfo(item, info);
    }	// end onStreamInfo
}
