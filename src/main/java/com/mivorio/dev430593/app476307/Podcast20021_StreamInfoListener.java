/*
 * Ties a StreamInfoTask download to a Podcast20021 and one AudioItem. A result goes with the
 * captured item to the owner's showTrackInfo. An error can only update lastBadHtml, and the first
 * error parameter, named url, is stored as is.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20021_StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    final Podcast20021 podcast;
    final AudioItem item;

    Podcast20021_StreamInfoListener(Podcast20021 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The message is kept in lastBadHtml only for error codes -3 and -1; other codes are
        // ignored.
        if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
        {
            // Overwrites any earlier value.
            podcast.lastBadHtml = url;
        }
    }
}
