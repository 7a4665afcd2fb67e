/*
 * Forwards a StreamInfoTask result, paired with the item given at construction, to
 * Podcast12457.showTrackInfo. Errors are only recorded.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12457_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast12457 podcast;
    final AudioItem item;

    Podcast12457_StreamInfoListener(final Podcast12457 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
            // Each matching error replaces the earlier string. This path removes no dialog and
            // shows nothing to the user.
            podcast.lastBadHtml = url;
        }
    }
}
