/*
 * Callback on a StreamInfoTask download for one AudioItem of Podcast20740. A StreamInfo goes with
 * the item to podcast.showTrackInfo, while onError removes no dialog and shows no message.
 * Example: status ERROR_BAD_PAGE stores url in lastBadHtml, and any other status keeps whatever
 * lastBadHtml held before.
 */
package com.mivorio.dev430593.app476307;

// Passes download results for the item on to the activity.
final class Podcast20740_StreamInfoListener implements StreamInfoTask.DownloadListener {

    final Podcast20740 podcast;
    final AudioItem item;

    Podcast20740_StreamInfoListener(Podcast20740 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // For these error codes keep the url.
        if (status == StreamInfoTask.ERROR_HTTP || status == StreamInfoTask.ERROR_BAD_PAGE) {
            // Only statuses -3 and -1 keep the url in lastBadHtml. Other errors are ignored here.
            podcast.lastBadHtml = url;
        }
    }
}
