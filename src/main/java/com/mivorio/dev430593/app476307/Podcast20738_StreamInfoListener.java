package com.mivorio.dev430593.app476307;

final class Podcast20738_StreamInfoListener implements StreamInfoTask.DownloadListener {

    final Podcast20738 outer;
    final AudioItem item;

    Podcast20738_StreamInfoListener(final Podcast20738 podcast, final AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text as lastBadHtml; every other error code is ignored.
        if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
            outer.lastBadHtml = s;
    }
}
