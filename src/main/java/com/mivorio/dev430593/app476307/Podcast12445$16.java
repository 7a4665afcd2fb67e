package com.mivorio.dev430593.app476307;

/**
 * Shows the track-info dialog (2) once the details arrive, after first removing dialog 3.
 */
final class Podcast12445$16
  implements TrackInfoListener
{
  final Podcast12445 this$0;
  final AudioItem val$a;
  
  Podcast12445$16(Podcast12445 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = val$a.title;
    // If trackInfo is null, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
