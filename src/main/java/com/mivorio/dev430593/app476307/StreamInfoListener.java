/*
 * Passes the outcome of a stream-info download to the Podcast20732 instance: stream info goes to
 * showTrackInfo for the item, HTTP and bad-page errors store their message in lastBadHtml, and
 * other errors are ignored.
 */
package com.mivorio.dev430593.app476307;

final class StreamInfoListener implements StreamInfoTask.DownloadListener {

    final AudioItem item;
    final Podcast20732 outer;

    StreamInfoListener(final Podcast20732 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }



    @Override
    public void onStreamInfo(final StreamInfo inStreamInfo) {
        outer.showTrackInfo(item, inStreamInfo);
    }

    @Override
    public void onError(final String inErrorMsg, final int inStreamError) {
        if (inStreamError == StreamInfoTask.ERROR_HTTP || inStreamError == StreamInfoTask.ERROR_BAD_PAGE) {
            outer.lastBadHtml = inErrorMsg;
        }
    }

}
