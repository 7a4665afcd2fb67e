package com.mivorio.dev430593.app476307;

final class Podcast20019_TrackInfoListener
	implements TrackInfoListener
{

	Podcast20019_TrackInfoListener(Podcast20019 podcast20019, AudioItem audioitem)
	{
	    owner = podcast20019;
	    item = audioitem;
	}

    /**
     * Removes dialog 3, then fills every track info field before showDialog(2). A null trackinfo
     * leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Podcast20019 owner;
	final AudioItem item;
}
