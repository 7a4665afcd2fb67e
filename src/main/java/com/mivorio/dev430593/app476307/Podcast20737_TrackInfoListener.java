package com.mivorio.dev430593.app476307;

final class Podcast20737_TrackInfoListener implements TrackInfoListener {

    Podcast20737_TrackInfoListener(Podcast20737 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.m_TrackTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null) {
            owner.m_TrackArtist = trackinfo.artist;
            owner.m_TrackAlbum = trackinfo.album;
            owner.m_TrackYear = trackinfo.year;
        } else {
            owner.m_TrackArtist = "";
            owner.m_TrackAlbum = "";
            owner.m_TrackYear = "";
        }
        owner.m_TrackShoutcast = "";
        owner.m_TrackDescription = item.description;
        owner.m_ShowingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
