/*
 * Runs on Podcast20743 for one AudioItem: it removes DIALOG_PROGRESS, writes every trackInfo field
 * and showingTrackInfo, and shows DIALOG_TRACK_INFO. This gives the same state as
 * Podcast20743_TrackInfoListener with a null TrackInfo.
 */
package com.mivorio.dev430593.app476307;

/**
 * Fallback used when no track details are available. Only the item's title and description are
 * shown, and every other field is blanked.
 */
final class Podcast20743_ShowTrackInfoRunnable implements Runnable {
		final /* synthetic */ Podcast20743 activity;
		final /* synthetic */ AudioItem item;
		
		Podcast20743_ShowTrackInfoRunnable(final Podcast20743 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Same steps as the track-info listener, with blank details.
			this.activity.removeDialog(Podcast20743.DIALOG_PROGRESS);
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			// showingTrackInfo is set before showDialog, so it is already true while
			// DIALOG_TRACK_INFO is being shown.
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(Podcast20743.DIALOG_TRACK_INFO);
		}
}
