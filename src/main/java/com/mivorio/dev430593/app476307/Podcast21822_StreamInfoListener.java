/*
 * Download callback for one item's StreamInfoTask. The task reports onError before onStreamInfo,
 * so a failed url is stored in lastShownHtml before showTrackInfo gets the item and the result.
 * After any failure, a connection failure included, that result is StreamInfo.empty().
 */
package com.mivorio.dev430593.app476307;

/**
 * Stream info goes on to the podcast screen for this item.
 */
final class Podcast21822_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_StreamInfoListener(Podcast21822 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
            this.podcast.lastShownHtml = url;
        }
    }
}
