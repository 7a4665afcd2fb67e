package com.mivorio.dev430593.app476307;

final class Podcast12448_StreamInfoListener implements StreamInfoTask.DownloadListener
{

  Podcast12448_StreamInfoListener(Podcast12448 podcast12448, AudioItem audioitem)
  {
    podcast = podcast12448;
    item = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
		// Passes the result on to Podcast12448 together with the item this listener was created
		// for.
		podcast.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onError(String s, int i)
  {
		// Only codes -3 and -1 keep s as lastBadHtml. Other codes are ignored here.
		if (i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = s;
		}
  }

  final Podcast12448 podcast;
  final AudioItem item;
}
