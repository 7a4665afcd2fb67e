/*
 * Download callback tied to one Podcast18281 and one AudioItem. Success passes the StreamInfo and
 * the captured item to the owner's showTrackInfo. Failure can only update the owner's lastBadHtml
 * and never touches a dialog.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18281_StreamInfoListener implements StreamInfoTask.DownloadListener {
  final Podcast18281 podcast;
  final AudioItem item;

  Podcast18281_StreamInfoListener(Podcast18281 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo result) {
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String content, int statusCode) {
    // Only status codes -3 and -1 keep the content; all other codes are ignored.
    if ((statusCode == StreamInfoTask.ERROR_HTTP) || (statusCode == StreamInfoTask.ERROR_BAD_PAGE)) {
      this.podcast.lastBadHtml = content;
    }
  }
}
