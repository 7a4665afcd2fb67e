package com.mivorio.dev430593.app476307;

final class Podcast18281$15 implements Downloader.DownloadListener {
  final Podcast18281 this$0;
  final AudioItem val$item;

  Podcast18281$15(Podcast18281 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    Podcast18281.showTrackInfo(this.this$0, this.val$item, result);
  }

  @Override
  public final void onDownloadStatus(String content, int statusCode) {
    // Only status codes -3 and -1 keep the content; all other codes are ignored.
    if ((statusCode == -3) || (statusCode == -1)) {
      this.this$0.lastBadHtml = content;
    }
  }
}
