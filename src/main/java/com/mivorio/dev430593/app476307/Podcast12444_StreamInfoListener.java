/*
 * Download listener tied to one audio item. A result goes with that item to the podcast's
 * showTrackInfo. On error, only ERROR_HTTP and ERROR_BAD_PAGE leave a trace, in the podcast's
 * lastBadHtml field. No dialog or toast is shown here.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12444_StreamInfoListener implements StreamInfoTask.DownloadListener {

    Podcast12444_StreamInfoListener(Podcast12444 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            this.podcast.lastBadHtml = errorMessage;
        }
    }

    final Podcast12444 podcast;
    final AudioItem item;
}
