/*
 * Success path for a track info lookup on a Podcast20019. The result and the captured AudioItem
 * become the owner's track info fields, which dialog 2 then displays. Title and description always
 * come from the item, never from trackInfo.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20019_TrackInfoListener
	implements TrackInfoListener
{

	Podcast20019_TrackInfoListener(Podcast20019 podcast, AudioItem audioItem)
	{
	    owner = podcast;
	    item = audioItem;
	}

    /**
     * Removes dialog 3, then fills every track info field before showDialog(2). A null trackInfo
     * leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blanked; trackInfo is not consulted for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Podcast20019 owner;
	final AudioItem item;
}
