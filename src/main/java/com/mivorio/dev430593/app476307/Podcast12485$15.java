package com.mivorio.dev430593.app476307;

final class Podcast12485$15 implements StreamInfoTask.DownloadListener {

    final Podcast12485 outer;
    final AudioItem val$item;

    Podcast12485$15(Podcast12485 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 record the message in lastBadHtml. All other types are
        // ignored.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = errorMsg;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The captured item is passed through so the result is matched to the track it was
        // requested for.
        this.outer.showTrackInfo(this.val$item, result);
    }
}
