/*
 * Turns a TrackInfo lookup for the captured item into Podcast12454's track info fields, then swaps
 * the getting-track-info dialog for the track info dialog. Title and description always come from
 * the item.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12454_TrackInfoListener
	implements TrackInfoListener
{

	final Podcast12454 podcast;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(Podcast12454.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTitle = item.title;
		// A null result clears artist, album and year so no values from an earlier track remain.
		if (trackInfo != null)
		{
			// References are copied as they are, so a null value inside trackInfo stays null.
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast12454.DIALOG_TRACK_INFO);
	}

	Podcast12454_TrackInfoListener(Podcast12454 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
}
