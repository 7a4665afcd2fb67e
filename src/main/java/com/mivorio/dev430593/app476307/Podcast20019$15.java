package com.mivorio.dev430593.app476307;

/**
 * Download listener for one item. A completed result is handed to showTrackInfo together with the
 * owner and the item.
 */
final class Podcast20019$15
	implements Downloader.DownloadListener
{

	Podcast20019$15(Podcast20019 podcast20019, AudioItem audioitem)
	{
        owner = podcast20019;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Podcast20019.showTrackInfo(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String html, int code)
    {
        // Keep the returned text when the download reports code -3 or -1.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

	final Podcast20019 owner;
	final AudioItem item;
}
