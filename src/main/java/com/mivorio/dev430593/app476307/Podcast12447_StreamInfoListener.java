/*
 * Forwards a StreamInfoTask result to Podcast12447.showTrackInfo together with the item captured
 * at construction, so the result stays paired with the track it was requested for.
 */
package com.mivorio.dev430593.app476307;

/**
 * Download callbacks for the track info of one captured item.
 */
final class Podcast12447_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast12447 outer;
    final AudioItem currentItem;

    Podcast12447_StreamInfoListener(final Podcast12447 podcast, final AudioItem item) {
        this.outer = podcast;
        this.currentItem = item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
            // A later matching error overwrites this value. No dialog is removed and no toast is
            // shown on this path.
            this.outer.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.currentItem, streamInfo);
    }
}
