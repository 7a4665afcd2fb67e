package com.mivorio.dev430593.app476307;

final class Podcast12485$16 implements TrackInfoListener {

    final Podcast12485 outer;
    final AudioItem val$item;

    Podcast12485$16(Podcast12485 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.val$item.title;
        // A null trackInfo gives empty strings instead of nulls for artist, album and year.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared so a value from an earlier track is not shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        // Set before dialog 2 opens.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
