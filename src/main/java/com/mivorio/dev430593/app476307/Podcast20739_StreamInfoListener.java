/*
 * Callback for a StreamInfoTask download on one AudioItem for Podcast20739. A StreamInfo goes with
 * the item to podcast.showTrackInfo. On error nothing is shown or dismissed here, and lastBadHtml
 * is overwritten only for ERROR_HTTP or ERROR_BAD_PAGE, otherwise keeping any earlier value.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20739_StreamInfoListener implements StreamInfoTask.DownloadListener {
    Podcast20739_StreamInfoListener(Podcast20739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorLevel) {
        // Only error levels -3 and -1 keep the url in lastBadHtml. Other levels are ignored.
        if (errorLevel == StreamInfoTask.ERROR_HTTP || errorLevel == StreamInfoTask.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = url;
        }
    }

    final Podcast20739 podcast;
    final AudioItem item;
}
