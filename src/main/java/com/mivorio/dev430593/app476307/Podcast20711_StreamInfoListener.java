/*
 * Download callback that ties a StreamInfoTask to a Podcast20711 and one AudioItem. The captured
 * track is passed with each result to showTrackInfo. On failure, the only effect is a write to the
 * owner's lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

/**
 * On success, shows the stream info for the given track.
 */
final class Podcast20711_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Podcast20711 podcast;
    final AudioItem track;

    Podcast20711_StreamInfoListener(Podcast20711 activity, AudioItem audioItem)
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        podcast.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failures are
        // ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
        {
            // The value of the parameter named url is stored, overwriting any earlier text.
            podcast.lastBadHtml = url;
        }
    }
}
