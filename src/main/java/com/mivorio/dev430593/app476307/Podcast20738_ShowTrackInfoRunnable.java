package com.mivorio.dev430593.app476307;

final class Podcast20738_ShowTrackInfoRunnable implements Runnable {

    final Podcast20738 outer;
    final AudioItem item;

    Podcast20738_ShowTrackInfoRunnable(final Podcast20738 podcast, final AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and description.
        outer.removeDialog(3);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
