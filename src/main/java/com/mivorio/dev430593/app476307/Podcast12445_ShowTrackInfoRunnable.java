/*
 * Holds one podcast and one audio item and, when run, writes that item into the podcast's
 * track-info fields before showDialog(2). The fields therefore already describe this item when the
 * dialog is requested, and showingTrackInfo is raised in the same step.
 */
package com.mivorio.dev430593.app476307;

/**
 * Fallback for when no track info is available. It shows dialog 2 with only the title and
 * description filled in.
 */
final class Podcast12445_ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast12445 podcast;
  final AudioItem item;
  
  Podcast12445_ShowTrackInfoRunnable(Podcast12445 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
