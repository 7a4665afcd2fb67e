package com.mivorio.dev430593.app476307;

final class Podcast20738_TrackInfoListener implements TrackInfoListener {

    final Podcast20738 outer;
    final AudioItem item;

    Podcast20738_TrackInfoListener(final Podcast20738 podcast, final AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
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
        // Set before dialog 2 is shown, so the dialog displays the new values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
