package com.mivorio.dev430593.app476307;

final class Podcast20737$17
    implements Runnable {

    Podcast20737$17(Podcast20737 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast20737.clearTrackInfo(owner);
        Podcast20737.updateTrackInfoViews(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast20737.bindTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
