package com.mivorio.dev430593.app476307;

final class Podcast12442_StreamInfoListener
        implements StreamInfoTask.DownloadListener
{
    final Podcast12442 podcast;
    final AudioItem item;

    Podcast12442_StreamInfoListener(Podcast12442 podcast12442, AudioItem audioitem)
    {
        podcast = podcast12442;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        podcast.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml; other codes are ignored.
        if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
        {
            podcast.lastBadHtml = s;
        }
    }
}
