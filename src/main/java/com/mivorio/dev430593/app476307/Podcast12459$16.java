package com.mivorio.dev430593.app476307;

final class Podcast12459$16 implements TrackInfoListener {
    final Podcast12459 this$0;
    final AudioItem val$item;

    Podcast12459$16(Podcast12459 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This field is always cleared, whichever branch ran.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        // Set before showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
