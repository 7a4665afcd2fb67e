/*
 * Runnable for one item that ends a track info lookup with no fetched tags. run() blanks artist,
 * album, year and Shoutcast so nothing from an earlier track remains, copies in the item's text
 * and sets showingTrackInfo. Only then does it open dialog 2, after dropping dialog 3.
 */
package com.mivorio.dev430593.app476307;

/*
	Shows the track info dialog with only the item's own title and description.
*/
final class Podcast21646_ShowTrackInfoRunnable implements Runnable
{

	private final AudioItem item;
	Podcast21646 podcast;

	Podcast21646_ShowTrackInfoRunnable(final Podcast21646 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
