/*
 * Replaces Podcast12448's dialog 3 with dialog 2 for one item. Every track info field is written
 * first, so nothing from an earlier item survives, and empty strings rather than nulls fill the
 * fields the item lacks.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12448_ShowTrackInfoRunnable
  implements Runnable
{

  Podcast12448_ShowTrackInfoRunnable(Podcast12448 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the item's title and description without looking up the track, with all other fields
    // blank.
    podcast.removeDialog(3);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // This is set just before dialog 2 is shown.
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }

  final Podcast12448 podcast;
  final AudioItem item;
}
