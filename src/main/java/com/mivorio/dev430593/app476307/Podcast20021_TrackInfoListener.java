package com.mivorio.dev430593.app476307;

final class Podcast20021_TrackInfoListener
    implements TrackInfoListener
{

    final Podcast20021 podcast;
    final AudioItem item;

    Podcast20021_TrackInfoListener(Podcast20021 activity, AudioItem audioitem)
    {
        podcast = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed and the track info fields are filled before showDialog(2).
        podcast.removeDialog(Podcast20021.GET_TRACK_INFO_DIALOG);
        podcast.trackInfoTitle = item.title;
        // A null lookup result blanks artist, album and year so values from the previous track are
        // not shown. Title and description always come from the item.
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
        podcast.showDialog(Podcast20021.TRACK_INFO_DIALOG);
    }
}
