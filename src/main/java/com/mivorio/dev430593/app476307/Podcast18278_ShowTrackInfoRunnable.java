/*
 * Used by the Podcast18278 screen when track info must be shown from the AudioItem alone. It
 * rewrites the screen's trackInfo fields and showingTrackInfo, removing DIALOG_GETTING_TRACK_INFO
 * before requesting DIALOG_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

	/**
	 * Shows the track-info dialog with only the item's title and description, clearing every
	 * metadata field.
	 */
	final class Podcast18278_ShowTrackInfoRunnable implements Runnable
	{
		final Podcast18278 outer;
		final AudioItem item;

		Podcast18278_ShowTrackInfoRunnable(Podcast18278 podcast, AudioItem audioItem)
		{
			super();
			outer = podcast;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(Podcast18278.DIALOG_GETTING_TRACK_INFO);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";            
			outer.trackInfoAlbum = "";            
			outer.trackInfoYear = "";            
			outer.trackInfoShoutcast = "";
			// The description comes from the item, as in Podcast18278_TrackInfoListener.
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(Podcast18278.DIALOG_TRACK_INFO);
		}
	}
