package com.mivorio.dev430593.app476307;

/**
 * Fallback for when no track info is available. It shows dialog 2 with only the title and
 * description filled in.
 */
final class Podcast12445$17
  implements Runnable
{
  final Podcast12445 this$0;
  final AudioItem val$a;
  
  Podcast12445$17(Podcast12445 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
