package com.mivorio.dev430593.app476307;

final class Podcast20021_StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    final Podcast20021 podcast;
    final AudioItem item;

    Podcast20021_StreamInfoListener(Podcast20021 activity, AudioItem audioitem)
    {
        podcast = activity;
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
        // The message is kept in lastBadHtml only for error codes -3 and -1; other codes are
        // ignored.
        if(i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
        {
            podcast.lastBadHtml = s;
        }
    }
}
