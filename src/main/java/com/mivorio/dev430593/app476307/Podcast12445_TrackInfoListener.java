/*
 * Callback for one audio item's TrackInfo result. It writes the item's title and description and
 * the result's artist, album and year into the podcast's fields, blanks shoutcast, and raises
 * showingTrackInfo. With a non-null result, each value is copied as it is, so nulls inside it pass
 * through.
 */
package com.mivorio.dev430593.app476307;

/**
 * Shows the track-info dialog (2) once the details arrive, after first removing dialog 3.
 */
final class Podcast12445_TrackInfoListener
  implements TrackInfoListener
{
  final Podcast12445 podcast;
  final AudioItem item;
  
  Podcast12445_TrackInfoListener(Podcast12445 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast.trackInfoTitle = item.title;
    // If trackInfo is null, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
