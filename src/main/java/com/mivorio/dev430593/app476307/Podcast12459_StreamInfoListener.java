/*
 * Passes a StreamInfoTask result, paired with the item captured at construction, to
 * Podcast12459.showTrackInfo. An error of a listed kind only leaves its string on Podcast12459.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12459_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast12459 podcast;
    final AudioItem item;

    Podcast12459_StreamInfoListener(Podcast12459 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String trackInfo, int errorStatus) {
        // The text is kept only for error statuses -3 and -1. Other errors leave lastTrackInfoHtml
        // unchanged.
        if (errorStatus == StreamInfoTask.ERROR_HTTP || errorStatus == StreamInfoTask.ERROR_BAD_PAGE) {
            // A later matching error overwrites this value. No dialog is removed here.
            this.podcast.lastTrackInfoHtml = trackInfo;
        }
    }
}
