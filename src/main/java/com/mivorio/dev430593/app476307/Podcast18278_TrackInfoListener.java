/*
 * Applies a TrackInfo reply for one AudioItem to the Podcast18278 screen's shared trackInfo
 * fields, removes DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO. A null reply yields the
 * same state as Podcast18278_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

	/**
	 * Shows the track-info dialog with whatever metadata arrived. The title and description always
	 * come from the item.
	 */
	final class Podcast18278_TrackInfoListener implements TrackInfoListener
	{
		final Podcast18278 outer;
		final AudioItem item;

		Podcast18278_TrackInfoListener(Podcast18278 podcast, AudioItem audioItem)
		{
			super();
			outer = podcast;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			outer.removeDialog(Podcast18278.DIALOG_GETTING_TRACK_INFO);
			outer.trackInfoTitle = item.title;
			if (trackInfo != null){
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;				
				outer.trackInfoYear = trackInfo.year;
			} else {
				// With no metadata, artist, album and year are cleared so earlier values do not
				// linger.
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";				
				outer.trackInfoYear = "";
			}
			// Shoutcast is blanked on both branches.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// Raised only after every field is written, just before the dialog is requested.
			outer.showingTrackInfo = true;
			outer.showDialog(Podcast18278.DIALOG_TRACK_INFO);
		}
	}
