package com.mivorio.dev430593.app476307;

final class Podcast20712$17 implements Runnable {
    final Podcast20712 podcast;
    final AudioItem item;

    Podcast20712$17(Podcast20712 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as a lookup that returned no track info. Note that access$4900
        // runs before the fields are set here, but after them in the track-info listener.
        this.podcast.removeDialog(3);
        Podcast20712.access$4700(this.podcast);
        Podcast20712.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // Artist, album and year stay blank in this path.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast20712.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
