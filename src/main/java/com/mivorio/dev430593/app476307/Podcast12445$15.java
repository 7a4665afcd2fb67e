package com.mivorio.dev430593.app476307;

/**
 * Download listener tied to one audio item. The result is passed to the outer class together with
 * that item.
 */
final class Podcast12445$15
  implements StreamInfoTask.DownloadListener
{
  final Podcast12445 this$0;
  final AudioItem val$a;
  
  Podcast12445$15(Podcast12445 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$a = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo downloadResult)
  {
    this$0.showTrackInfo(val$a, downloadResult);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only messages with codes -3 and -1 are kept; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = message;
    }
  }
}
