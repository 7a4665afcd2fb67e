package com.mivorio.dev430593.app476307;

final class Podcast12459$15 implements StreamInfoTask.DownloadListener {
    final Podcast12459 this$0;
    final AudioItem val$item;

    Podcast12459$15(Podcast12459 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String trackInfo, int errorStatus) {
        // The text is kept only for error statuses -3 and -1. Other errors leave lastTrackInfoHtml
        // unchanged.
        if (errorStatus == -3 || errorStatus == -1) {
            this.this$0.lastTrackInfoHtml = trackInfo;
        }
    }
}
