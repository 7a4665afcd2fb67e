package com.mivorio.dev430593.app476307;

final class Podcast20737$15 implements StreamInfoDownloader.DownloadListener {

    Podcast20737$15(Podcast20737 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Podcast20737.showTrackInfo(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i1) {
        // Only codes -3 and -1 keep s in owner.lastBadHtml; other codes are ignored.
        if (i1 == -3 || i1 == -1)
            owner.lastBadHtml = s;
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
