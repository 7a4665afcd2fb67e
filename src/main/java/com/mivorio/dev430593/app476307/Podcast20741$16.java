package com.mivorio.dev430593.app476307;

final class Podcast20741$16 implements TrackInfoListener {
	final Podcast20741 this$0;
	final AudioItem val$item;

	Podcast20741$16(Podcast20741 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);

		this.this$0.infoTitle = this.val$item.title;
		// A null trackInfo blanks artist, album and year rather than leaving values from the
		// previous track.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";

		this.this$0.infoDescription = this.val$item.description;
		// This flag is set before showDialog, so the dialog sees the track info as showing.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		return;
	}
}
