/*
 * Listens to a StreamInfoTask download on behalf of Podcast12448 for one item. A result goes to
 * showTrackInfo, and a matching error only leaves its string in lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12448_StreamInfoListener implements StreamInfoTask.DownloadListener
{

  Podcast12448_StreamInfoListener(Podcast12448 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
		// Passes the result on to Podcast12448 together with the item this listener was created
		// for.
		podcast.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
		// Only codes -3 and -1 keep url as lastBadHtml. Other codes are ignored here.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
		{
			// This overwrites any earlier value. This path removes no dialog and shows nothing.
			podcast.lastBadHtml = url;
		}
  }

  final Podcast12448 podcast;
  final AudioItem item;
}
