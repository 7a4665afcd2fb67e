/*
 * Receives the outcome of a stream-info download for one audio item. On success, the result and
 * that item go to the podcast's showTrackInfo. On error, nothing is shown and no dialog is removed
 * here.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12442_StreamInfoListener
        implements StreamInfoTask.DownloadListener
{
    final Podcast12442 podcast;
    final AudioItem item;

    Podcast12442_StreamInfoListener(Podcast12442 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
        {
            // Stores the url argument itself and overwrites any earlier value.
            podcast.lastBadHtml = url;
        }
    }
}
