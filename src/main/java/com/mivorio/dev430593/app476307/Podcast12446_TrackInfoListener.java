/*
 * Turns a TrackInfo lookup result for the item given at construction into Podcast12446's info
 * fields. It then swaps the progress dialog for the info dialog.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12446_TrackInfoListener implements TrackInfoListener
{
    final Podcast12446 podcast;
    final AudioItem item;

    /**
     * A null trackInfo still shows the info dialog, with artist, album and year blank. Title and
     * description always come from the item, and shoutcast is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is dropped even when trackInfo is null, so the wait always ends in
        // the info dialog.
        podcast.removeDialog(Podcast12446.DIALOG_GETTING_TRACK_INFO);
        podcast.infoTitle = item.title;
        if (trackInfo != null)
        {
            // These values are copied as they are, so a null artist, album or year inside a
            // non-null trackInfo stays null.
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoYear = trackInfo.year;
        } else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        // showingInfo is set before showDialog(2).
        podcast.showingInfo = true;
        podcast.showDialog(Podcast12446.DIALOG_TRACK_INFO);
    }

    Podcast12446_TrackInfoListener(Podcast12446 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
