/*
 * Callback for a StreamInfoTask download on one AudioItem. Success passes the StreamInfo with the
 * item to owner.showTrackInfo. Errors change no dialog and show no message here.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20737_StreamInfoListener implements StreamInfoTask.DownloadListener {

    Podcast20737_StreamInfoListener(Podcast20737 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep url in owner.m_LastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
            owner.m_LastBadHtml = url;
    }

    /**
     * owner and item are fixed at construction, and the listener keeps both reachable for as long
     * as the listener itself is reachable.
     */
    private final Podcast20737 owner;
    private final AudioItem item;
}
