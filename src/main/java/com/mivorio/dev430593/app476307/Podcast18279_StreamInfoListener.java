package com.mivorio.dev430593.app476307;

// Inner class to handle the response from a stream info task.
final class Podcast18279_StreamInfoListener 
    implements StreamInfoTask.DownloadListener {

    final Podcast18279 owner;
    final AudioItem item;
    
	Podcast18279_StreamInfoListener(Podcast18279 podcast1, AudioItem audioitem)
	{
		owner = podcast1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Codes -3 and -1 both keep the message in owner.lastBadHtml; any other code is ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP)
		{
		    owner.lastBadHtml = errorMessage;
		}
		else if (errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
            owner.lastBadHtml = errorMessage;
		}
	}
}
