/*
 * Turns a TrackInfo reply for one AudioItem into the track-info dialog. The wait dialog is
 * removed, and the screen's shared trackInfo fields are filled from the item plus any reply.
 * showingTrackInfo is set before the dialog is shown. When the reply is null, the result matches
 * Podcast14266_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast14266_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Podcast14266 podcast;

	Podcast14266_TrackInfoListener(Podcast14266 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(Podcast14266.DIALOG_WAIT_AUDIO_METADATA);
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2. It shows the item's title and description, with
		// empty artist, album and year.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whatever track info came back.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast14266.DIALOG_TRACK_INFO);
	}
}
