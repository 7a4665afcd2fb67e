/*
 * Ties a StreamInfoTask download to one AudioItem of the Podcast18277 screen. Success goes to
 * showTrackInfo with that item. Failure can only change the screen's lastBadHtml, never its
 * dialogs or trackInfo fields.
 */
package com.mivorio.dev430593.app476307;

/**
 * Forwards stream info for one item and keeps the data returned with certain download results.
 */
final class Podcast18277_StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Podcast18277 podcast;
    final AudioItem item;

    Podcast18277_StreamInfoListener(Podcast18277 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item passed is the one fixed at construction, not whatever the screen shows now.
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String data, int result) {
        // Only results -3 and -1 store the data; any other result leaves lastBadHtml as it was.
        if (result == StreamInfoTask.ERROR_HTTP || result == StreamInfoTask.ERROR_BAD_PAGE) {
            // Keep the data returned with these error results
            podcast.lastBadHtml = data;
        }
    }
}
