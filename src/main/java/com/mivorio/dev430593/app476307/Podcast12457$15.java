package com.mivorio.dev430593.app476307;

final class Podcast12457$15 implements StreamInfoTask.DownloadListener {
    final Podcast12457 this$0;
    final AudioItem item;

    Podcast12457$15(final Podcast12457 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this$0.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
