package com.mivorio.dev430593.app476307;

final class Podcast12448_TrackInfoListener implements TrackInfoListener
{

  Podcast12448_TrackInfoListener(Podcast12448 podcast12448, AudioItem audioitem)
  {
    podcast = podcast12448;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
    podcast.removeDialog(3);
    podcast.trackInfoTitle = item.title;
    // When trackinfo is null, the fields get empty strings instead of values left from an earlier
    // track. Title and description always come from the item.
    if(trackinfo != null)
    {
      podcast.trackInfoArtist = trackinfo.artist;
      podcast.trackInfoAlbum = trackinfo.album;
      podcast.trackInfoYear = trackinfo.year;
    } else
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

  final Podcast12448 podcast;
  final AudioItem item;
}
