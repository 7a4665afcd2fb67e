/*
 * Because the item is final, each listener serves exactly one item, and a new instance is needed
 * for each request. On success, the podcast gets the result through showTrackInfo. On failure,
 * nothing is shown. Only ERROR_HTTP or ERROR_BAD_PAGE write the message to lastBadHtml, replacing
 * any earlier one.
 */
package com.mivorio.dev430593.app476307;

/**
 * Download listener tied to one audio item. The result is passed to the outer class together with
 * that item.
 */
final class Podcast12445_StreamInfoListener
  implements StreamInfoTask.DownloadListener
{
  final Podcast12445 podcast;
  final AudioItem item;
  
  Podcast12445_StreamInfoListener(Podcast12445 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo downloadResult)
  {
    podcast.showTrackInfo(item, downloadResult);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only messages with codes -3 and -1 are kept; all other codes are ignored.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_BAD_PAGE)) {
      podcast.lastBadHtml = message;
    }
  }
}
