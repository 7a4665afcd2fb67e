package com.mivorio.dev430593.app476307;

final class Podcast20735$16 implements TrackInfoListener {
	final Podcast20735 this$0;
	final AudioItem val$item;
	
	 Podcast20735$16(final Podcast20735 podcast, AudioItem audioItem) {
		this.this$0=podcast;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = val$item.title;
		// Null metadata blanks artist, album and year so values from an earlier item do not carry
		// over; shoutcast is always cleared.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description ;
		// Set before showDialog(2) is called.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
