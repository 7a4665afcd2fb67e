/*
 * Receives the result of a stream-info download for one item. On success it passes the item and
 * result to the activity's showTrackInfo. On error it keeps the error text in lastHtml only for
 * HTTP or bad-page codes and ignores every other error.
 */
package com.mivorio.dev430593.app476307;

final class StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Podcast18280 activity;

    StreamInfoDownloadListener(Podcast18280 theActivity, AudioItem theItem)
    {
        activity = theActivity;
        item = theItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) 
    {
        activity.showTrackInfo(item, result); 
    }

    @Override
    public final void onError(String error, int errorCode) 
    {
        // Only these error codes keep the returned text
        if (errorCode == StreamInfoTask.ERROR_HTTP
                || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
            activity.lastHtml = error;
    }
}
