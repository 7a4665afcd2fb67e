/*
 * Runnable that opens dialog 2 for one AudioItem on a Podcast20019 without any lookup result. It
 * closes dialog 3, overwrites all track info fields on the owner from the item alone, and sets
 * showingTrackInfo before the dialog opens.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20019_ShowTrackInfoRunnable
	implements Runnable
{

	Podcast20019_ShowTrackInfoRunnable(Podcast20019 podcast, AudioItem audioItem)
	{
	    owner = podcast;
	    item = audioItem;
	}

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are left empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Podcast20019 owner;
	final AudioItem item;
}
