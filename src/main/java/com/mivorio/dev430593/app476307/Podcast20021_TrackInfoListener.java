/*
 * Success callback for a Podcast20021 track info lookup on one AudioItem. It copies the result
 * into the owner's track info fields, which TRACK_INFO_DIALOG reads. It finishes with showDialog,
 * so the dialog opens only after showingTrackInfo is true.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20021_TrackInfoListener
    implements TrackInfoListener
{

    final Podcast20021 podcast;
    final AudioItem item;

    Podcast20021_TrackInfoListener(Podcast20021 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed and the track info fields are filled before showDialog(2).
        podcast.removeDialog(Podcast20021.GET_TRACK_INFO_DIALOG);
        podcast.trackInfoTitle = item.title;
        // A null lookup result blanks artist, album and year so values from the previous track are
        // not shown. Title and description always come from the item.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            // Copied without checking the individual members for null.
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Blanked on every call; trackInfo is never read for this field.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast20021.TRACK_INFO_DIALOG);
    }
}
