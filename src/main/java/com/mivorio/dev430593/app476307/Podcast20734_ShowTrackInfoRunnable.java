/*
 * Shows track details for one AudioItem on Podcast20734 without fetched metadata. run removes
 * dialog 3, writes every trackInfo field and showingTrackInfo, then shows dialog 2. The field
 * state matches what Podcast20734_TrackInfoListener writes for a null TrackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20734_ShowTrackInfoRunnable
        implements Runnable
{
    final AudioItem item;
    final Podcast20734 podcast;

    Podcast20734_ShowTrackInfoRunnable(Podcast20734 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This fills the dialog with the item's own title and description only, with all other
        // metadata empty.
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The flag is raised before showDialog(2), so it is already true while that call runs.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
