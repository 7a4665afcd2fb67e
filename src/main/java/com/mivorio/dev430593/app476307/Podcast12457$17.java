package com.mivorio.dev430593.app476307;

final class Podcast12457$17 implements Runnable {
    final Podcast12457 this$0;
    final AudioItem item;

    Podcast12457$17(final Podcast12457 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the listener with null track info.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
