package com.mivorio.dev430593.app476307;

final class Podcast18281$17 implements Runnable {
  final Podcast18281 this$0;
  final AudioItem val$item;

  Podcast18281$17(Podcast18281 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  /**
   * Same as the track-info callback but without looked-up data: artist, album and year stay
   * empty.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    // Shown only after the fields and showingTrackInfo are set.
    this.this$0.showDialog(2);
  }
}
