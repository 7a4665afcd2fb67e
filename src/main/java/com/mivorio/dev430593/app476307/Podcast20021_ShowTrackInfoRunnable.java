/*
 * Runnable for a Podcast20021 that opens TRACK_INFO_DIALOG for one AudioItem without a metadata
 * lookup. It closes GET_TRACK_INFO_DIALOG, rewrites every track info field on the owner from the
 * item alone, and sets showingTrackInfo before the dialog is shown.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20021_ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast20021 podcast;
    final AudioItem item;

    Podcast20021_ShowTrackInfoRunnable(Podcast20021 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available. Only the item's title and description are
        // shown, and every other field is blanked.
        podcast.removeDialog(Podcast20021.GET_TRACK_INFO_DIALOG);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Set before showDialog, the same order the track info listener uses.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast20021.TRACK_INFO_DIALOG);
    }
}
