/*
 * Callback for one StreamInfoTask download on a Podcast20712 and one AudioItem. A result is handed
 * with the captured item to the owner's onTrackInfoReady. A qualifying error's response text goes
 * into lastBad7Html, overwriting any earlier value.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20712_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast20712 podcast;
    final AudioItem item;

    Podcast20712_StreamInfoListener(Podcast20712 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.podcast.onTrackInfoReady(this.item, info);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response text. Other codes are dropped.
        if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE))
            this.podcast.lastBad7Html = response;
    }
}
