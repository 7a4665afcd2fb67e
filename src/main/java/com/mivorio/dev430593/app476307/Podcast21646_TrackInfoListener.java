/*
 * Callback for one item's tag lookup. onTrackInfo drops dialog 3 and fills the activity's shared
 * track info fields, the item's title and description plus the tags' artist, album and year. It
 * blanks the Shoutcast field and sets showingTrackInfo before it shows dialog 2, so the fields are
 * ready before the dialog opens.
 */
package com.mivorio.dev430593.app476307;

/**
	Shows the track info dialog with the fetched track details.
*/
final class Podcast21646_TrackInfoListener implements TrackInfoListener
{

	Podcast21646 podcast;
	private final AudioItem item;

	Podcast21646_TrackInfoListener(final Podcast21646 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTitle = this.item.title;
		// A null result still opens the dialog. Artist, album and year are left blank, while the
		// item's own title and description are shown.
		if (trackInfo != null)
		{
			// A tag the file lacks arrives as null here, not as the empty string the null-result
			// branch stores.
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
