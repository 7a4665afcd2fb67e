/*
 * Swaps the calculating-track-info dialog for the track-info dialog on the podcast screen, filling
 * the fields from one AudioItem.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Podcast21645 podcast;

	ShowTrackInfoRunnable(final Podcast21645 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast21645.DIALOG_CALCULATING_TRACK_INFO);
		podcast.clearInfoControls();
		podcast.showInfoControls();
		podcast.trackInfoTitle = item.title;
		// The item supplies only title and description, so the other fields are blanked rather
		// than left from an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.setTrackInfoImage();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast21645.DIALOG_TRACK_INFO);
	}
}
