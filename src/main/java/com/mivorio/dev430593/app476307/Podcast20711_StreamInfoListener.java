package com.mivorio.dev430593.app476307;

/**
 * On success, shows the stream info for the given track.
 */
final class Podcast20711_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast20711 podcast;
    final AudioItem track;

    Podcast20711_StreamInfoListener(Podcast20711 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        track = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        podcast.showTrackInfo(track, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failures are
        // ignored.
        if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
        {
            podcast.lastBadHtml = s;
        }
    }
}
