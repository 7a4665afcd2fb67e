/*
 * Bridges a StreamInfoTask download back to one Podcast18279 screen for one AudioItem. A
 * successful result goes to the owner's showTrackInfo together with the item captured at
 * construction. An error only records its message in the owner's shared lastBadHtml field.
 */
package com.mivorio.dev430593.app476307;

// Inner class to handle the response from a stream info task.
final class Podcast18279_StreamInfoListener 
    implements StreamInfoTask.DownloadListener {

    final Podcast18279 owner;
    final AudioItem item;
    
	Podcast18279_StreamInfoListener(Podcast18279 podcast, AudioItem audioItem)
	{
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Codes -3 and -1 both keep the message in owner.lastBadHtml; any other code is ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP)
		{
		    // Overwrites any earlier stored message, so only the latest qualifying error is kept.
		    owner.lastBadHtml = errorMessage;
		}
		else if (errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
            owner.lastBadHtml = errorMessage;
		}
	}
}
