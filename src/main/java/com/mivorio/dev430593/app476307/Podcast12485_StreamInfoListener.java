/*
 * Listens to a StreamInfoTask download for Podcast12485 and one item. A result goes on to
 * showTrackInfo, and an error of a listed kind only leaves its message in lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12485_StreamInfoListener implements StreamInfoTask.DownloadListener {

    final Podcast12485 outer;
    final AudioItem item;

    Podcast12485_StreamInfoListener(Podcast12485 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 record the message in lastBadHtml. All other types are
        // ignored.
        if (errorType == StreamInfoTask.ERROR_HTTP || errorType == StreamInfoTask.ERROR_BAD_PAGE) {
            // Each matching error replaces the earlier message. This path removes no dialog and
            // shows nothing.
            this.outer.lastBadHtml = errorMsg;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The captured item is passed through so the result is matched to the track it was
        // requested for.
        this.outer.showTrackInfo(this.item, result);
    }
}
