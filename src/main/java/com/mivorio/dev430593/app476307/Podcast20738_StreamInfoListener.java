/*
 * Receives a StreamInfoTask download outcome for one AudioItem on Podcast20738. A StreamInfo goes
 * with the item to podcast.showTrackInfo. An error changes no dialog and shows no message, and it
 * can only overwrite podcast.lastBadHtml with the url argument.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20738_StreamInfoListener implements StreamInfoTask.DownloadListener {

    final Podcast20738 podcast;
    final AudioItem item;

    Podcast20738_StreamInfoListener(final Podcast20738 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url as lastBadHtml; every other error code is ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
            podcast.lastBadHtml = url;
    }
}
