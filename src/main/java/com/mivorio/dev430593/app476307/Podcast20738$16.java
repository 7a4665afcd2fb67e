package com.mivorio.dev430593.app476307;

final class Podcast20738$16 implements TrackInfoListener {

    final Podcast20738 outer;
    final AudioItem item;

    Podcast20738$16(final Podcast20738 podcast, final AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Podcast20738.access$4700(outer);
        outer.infoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Podcast20738.access$4500(outer);
        // Set before dialog 2 is shown and after access$4500 has run.
        outer.showingTrackInfo = true;
        Podcast20738.access$4900(outer);
        outer.showDialog(2);
    }
}
