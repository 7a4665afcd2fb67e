package com.mivorio.dev430593.app476307;

final class Podcast20737_StreamInfoListener implements StreamInfoTask.DownloadListener {

    Podcast20737_StreamInfoListener(Podcast20737 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i1) {
        // Only codes -3 and -1 keep s in owner.m_LastBadHtml; other codes are ignored.
        if (i1 == StreamInfoTask.ERROR_HTTP || i1 == StreamInfoTask.ERROR_BAD_PAGE)
            owner.m_LastBadHtml = s;
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
