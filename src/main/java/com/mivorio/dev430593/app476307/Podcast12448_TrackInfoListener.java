/*
 * Turns a TrackInfo lookup for the item given at construction into Podcast12448's track info
 * fields and shows dialog 2. A null result gives the same fields as
 * Podcast12448_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12448_TrackInfoListener implements TrackInfoListener
{

  Podcast12448_TrackInfoListener(Podcast12448 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
    podcast.removeDialog(3);
    podcast.trackInfoTitle = item.title;
    // When trackInfo is null, the fields get empty strings instead of values left from an earlier
    // track. Title and description always come from the item.
    if(trackInfo != null)
    {
      // These are copied as they are, so a null value inside a non-null trackInfo stays null.
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // This is blank on both branches, because trackInfo supplies no value for it.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }

  final Podcast12448 podcast;
  final AudioItem item;
}
