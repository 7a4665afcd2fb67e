/*
 * Links a StreamInfoTask download to a Podcast20019 for one AudioItem fixed at construction.
 * Errors never reach onStreamInfoAvailable. The only trace of a qualifying error is its text in
 * the owner's lastBadHtml field, which overwrites any earlier value.
 */
package com.mivorio.dev430593.app476307;

/**
 * Download listener for one item. A completed result is handed to the owner's onStreamInfoAvailable
 * together with the item.
 */
final class Podcast20019_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{

	Podcast20019_StreamInfoListener(Podcast20019 podcast, AudioItem audioItem)
	{
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.onStreamInfoAvailable(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Keep the returned text when the download reports code -3 or -1.
        if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
            owner.lastBadHtml = html;
    }

	/**
	 * The screen that receives results and error text.
	 */
	final Podcast20019 owner;
	final AudioItem item;
}
