/*
 * Takes a TrackInfo lookup for one AudioItem, closes the calculating dialog, fills the podcast
 * screen's track-info fields and opens the track-info dialog.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoListenerImpl implements TrackInfoListener
{
	final AudioItem item;
	final Podcast21645 podcast;

	TrackInfoListenerImpl(final Podcast21645 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(Podcast21645.DIALOG_CALCULATING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year empty and the item's own
		// title and description shown.
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast21645.DIALOG_TRACK_INFO);
	}
}
