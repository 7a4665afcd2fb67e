/*
 * Callback for a StreamInfoTask download tied to one AudioItem. A result goes straight to
 * podcast.showTrackInfo together with that item. An error neither removes a dialog nor shows a
 * message here.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20734_StreamInfoListener
        implements StreamInfoTask.DownloadListener
{
    final AudioItem item;
    final Podcast20734 podcast;

    Podcast20734_StreamInfoListener(Podcast20734 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        podcast.showTrackInfo(item, result);
    }

    /**
     * Example: ERROR_HTTP replaces lastBadHtml with message, while any other code keeps the
     * earlier lastBadHtml, which may still hold text from a previous failure.
     */
    @Override
    public final void onError(String message, int responseCode)
    {
        // Only these two response codes keep the message. Any other error code is ignored.
        if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_PAGE)
            podcast.lastBadHtml = message;
    }
}
