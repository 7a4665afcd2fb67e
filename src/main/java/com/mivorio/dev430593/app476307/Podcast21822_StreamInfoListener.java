package com.mivorio.dev430593.app476307;

/**
 * Stream info goes on to the podcast screen for this item.
 */
final class Podcast21822_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_StreamInfoListener(Podcast21822 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the message; all other codes are ignored.
        if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE) {
            this.podcast.lastShownHtml = str;
        }
    }
}
