package com.mivorio.dev430593.app476307;

final class Podcast20741$17 implements Runnable {
	final Podcast20741 this$0;
	final AudioItem val$item;

	Podcast20741$17(Podcast20741 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same as the track-info listener but with no metadata: only title and description are
		// filled.
		this.this$0.removeDialog(3);

		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
