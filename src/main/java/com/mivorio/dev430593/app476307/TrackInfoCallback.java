/*
 * Fills the podcast's track info fields from a loaded TrackInfo and the AudioItem, then refreshes
 * the views and swaps dialog 3 for dialog 2. A null result leaves artist, album and year blank,
 * while the title and description still come from the item.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Podcast12440 podcast;

	TrackInfoCallback(Podcast12440 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result)
	{
		podcast.removeDialog(3);
		podcast.dismissLoadingState();
		// Clearing first keeps fields from the previous track from showing through.
		podcast.clearTrackInfoFields();
	
		podcast.trackInfoTitle = item.title;
	
		if (result != null)
		{
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
	
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The views are refreshed before the dialog is shown, so it opens with the new values.
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
