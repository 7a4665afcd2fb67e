/*
 * Runnable that opens the track info dialog for one AudioItem on a Podcast18281 when no looked-up
 * metadata is used. It writes the same owner fields as the track info listener, so the dialog
 * shows the item's title and description with every other field blank.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18281_ShowTrackInfoRunnable implements Runnable {
  final Podcast18281 podcast;
  final AudioItem item;

  Podcast18281_ShowTrackInfoRunnable(Podcast18281 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * Same as the track-info callback but without looked-up data: artist, album and year stay
   * empty.
   */
  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.showingTrackInfo = true;
    // Shown only after the fields and showingTrackInfo are set.
    this.podcast.showDialog(2);
  }
}
