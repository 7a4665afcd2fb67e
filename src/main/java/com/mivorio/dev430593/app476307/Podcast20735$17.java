package com.mivorio.dev430593.app476307;

final class Podcast20735$17 implements Runnable {
	final Podcast20735 this$0;
	final AudioItem val$item;
	
	 Podcast20735$17(final Podcast20735 podcast, AudioItem audioItem) {
		this.this$0 = podcast;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		// Same result as a metadata callback with null metadata.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description ;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
