package com.mivorio.dev430593.app476307;

final class Podcast20737_ShowTrackInfoRunnable
    implements Runnable {

    Podcast20737_ShowTrackInfoRunnable(Podcast20737 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.m_TrackTitle = item.title;
        owner.m_TrackArtist = "";
        owner.m_TrackAlbum = "";
        owner.m_TrackYear = "";
        owner.m_TrackShoutcast = "";
        owner.m_TrackDescription = item.description;
        owner.m_ShowingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
