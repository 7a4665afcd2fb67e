package com.mivorio.dev430593.app476307;

final class Podcast18281$16 implements TrackInfoListener {
  final Podcast18281 this$0;
  final AudioItem val$item;

  Podcast18281$16(Podcast18281 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo gives empty strings, never nulls, so the views can show them.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared; title and description always come from the item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // All fields are set before showingTrackInfo is set and the dialog is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
