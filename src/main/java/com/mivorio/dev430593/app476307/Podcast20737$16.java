package com.mivorio.dev430593.app476307;

final class Podcast20737$16 implements TrackInfoListener {

    Podcast20737$16(Podcast20737 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        Podcast20737.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast20737.bindTrackInfo(owner);
        // This is set before updateTrackInfoViews so that call sees the info as shown.
        owner.showingTrackInfo = true;
        Podcast20737.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
