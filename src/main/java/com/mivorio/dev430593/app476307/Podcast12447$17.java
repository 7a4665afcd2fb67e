package com.mivorio.dev430593.app476307;

final class Podcast12447$17 implements Runnable {
    final Podcast12447 outer;
    final AudioItem val$currentItem;

    Podcast12447$17(final Podcast12447 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$currentItem = val$item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.val$currentItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$currentItem.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
