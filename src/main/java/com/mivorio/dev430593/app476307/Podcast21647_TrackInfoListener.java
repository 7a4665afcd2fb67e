/*
 * Tag lookup callback for one item. onTrackInfo merges the item's own title and description with
 * the tags' artist, album and year into the activity's shared fields, then switches from
 * GETTING_TRACK_INFO_DIALOG to TRACK_INFO_DIALOG.
 */
package com.mivorio.dev430593.app476307;

final class Podcast21647_TrackInfoListener implements TrackInfoListener {
	final Podcast21647 podcast;
	final AudioItem item;

	Podcast21647_TrackInfoListener(Podcast21647 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Fields are filled before showDialog(2) so the dialog reads this track's values. A null
		// trackInfo leaves them empty rather than holding the last track's.
		podcast.removeDialog(Podcast21647.GETTING_TRACK_INFO_DIALOG);

		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Tags absent from the file come through as null, not as empty strings.
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always cleared for this kind of item.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Set before showDialog, which creates the dialog on its first show, so that code already
		// sees the flag true.
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast21647.TRACK_INFO_DIALOG);
	}
}
