package com.mivorio.dev430593.app476307;

final class Podcast12459$17 implements Runnable {
    final Podcast12459 this$0;
    final AudioItem val$item;

    Podcast12459$17(Podcast12459 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
