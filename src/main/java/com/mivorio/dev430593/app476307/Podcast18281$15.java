package com.mivorio.dev430593.app476307;

final class Podcast18281$15 implements StreamInfoTask.DownloadListener {
  final Podcast18281 this$0;
  final AudioItem val$item;

  Podcast18281$15(Podcast18281 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo result) {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String content, int statusCode) {
    // Only status codes -3 and -1 keep the content; all other codes are ignored.
    if ((statusCode == -3) || (statusCode == -1)) {
      this.this$0.lastBadHtml = content;
    }
  }
}
