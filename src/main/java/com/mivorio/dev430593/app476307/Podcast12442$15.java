package com.mivorio.dev430593.app476307;

final class Podcast12442$15
        implements StreamInfoTask.DownloadListener
{
    final Podcast12442 this$0;
    final AudioItem item;

    Podcast12442$15(Podcast12442 podcast12442, AudioItem audioitem)
    {
        this$0 = podcast12442;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
