/*
 * Links a StreamInfoTask download to the Podcast18275 screen for one AudioItem, keeping that item
 * so the reply is shown for the item it was requested for.
 */
package com.mivorio.dev430593.app476307;

/**
 * Download listener for one audio item. It forwards stream info and only records error text.
 */
final class Podcast18275_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast18275 podcast;
    final AudioItem item;

    Podcast18275_StreamInfoListener(Podcast18275 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Other response codes are ignored.
        if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
            // lastBadHtml belongs to the screen, so a later failure with either code overwrites
            // it.
            podcast.lastBadHtml = error;
        }
    }
}
