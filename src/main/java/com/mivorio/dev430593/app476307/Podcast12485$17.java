package com.mivorio.dev430593.app476307;

final class Podcast12485$17 implements Runnable {

    final Podcast12485 outer;
    final AudioItem val$item;

    Podcast12485$17(Podcast12485 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.val$item.title;
        // Without track info, only title and description come from the item. The other fields are
        // blanked.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
