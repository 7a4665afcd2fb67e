package com.mivorio.dev430593.app476307;

final class Podcast12457$16 implements TrackInfoListener {
    final Podcast12457 this$0;
    final AudioItem item;

    Podcast12457$16(final Podcast12457 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, while the title and description always come from the item.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
