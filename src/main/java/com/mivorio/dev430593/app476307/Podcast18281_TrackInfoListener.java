/*
 * Turns a track info lookup result for one AudioItem into the owning Podcast18281's track info
 * fields and opens dialog 2 to display them. The fields live on the owner, so a later call for
 * another item overwrites them. The else branch and the Shoutcast reset make sure nothing from an
 * earlier call survives.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18281_TrackInfoListener implements TrackInfoListener {
  final Podcast18281 podcast;
  final AudioItem item;

  Podcast18281_TrackInfoListener(Podcast18281 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTitle = this.item.title;
    // A null trackInfo gives empty strings, never nulls, so the views can show them.
    if (trackInfo != null) {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      // Copied as given; the individual members are not checked for null.
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared; title and description always come from the item.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // All fields are set before showingTrackInfo is set and the dialog is shown.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
