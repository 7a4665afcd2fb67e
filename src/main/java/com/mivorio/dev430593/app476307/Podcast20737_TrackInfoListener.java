/*
 * Applies a track info result for one AudioItem to Podcast20737. Title and description come from
 * the item, and artist, album and year come from the TrackInfo or become empty strings.
 * m_TrackShoutcast is always blanked, and DIALOG_TRACK_INFO replaces DIALOG_SHOW_STATUS.
 * Podcast20737_ShowTrackInfoRunnable produces the same state as the null branch.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20737_TrackInfoListener implements TrackInfoListener {

    Podcast20737_TrackInfoListener(Podcast20737 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(Podcast20737.DIALOG_SHOW_STATUS);
        owner.m_TrackTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            owner.m_TrackArtist = trackInfo.artist;
            owner.m_TrackAlbum = trackInfo.album;
            owner.m_TrackYear = trackInfo.year;
        } else {
            owner.m_TrackArtist = "";
            owner.m_TrackAlbum = "";
            owner.m_TrackYear = "";
        }
        owner.m_TrackShoutcast = "";
        owner.m_TrackDescription = item.description;
        // Set before showDialog, so the flag is already true during that call.
        owner.m_ShowingTrackInfo = true;
        owner.showDialog(Podcast20737.DIALOG_TRACK_INFO);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
