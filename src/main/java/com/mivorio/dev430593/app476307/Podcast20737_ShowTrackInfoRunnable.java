/*
 * Shows track details for one AudioItem on Podcast20737 without fetched metadata. It removes
 * DIALOG_SHOW_STATUS, sets m_TrackTitle and m_TrackDescription from the item, blanks the other
 * m_Track fields, sets m_ShowingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20737_ShowTrackInfoRunnable
    implements Runnable {

    Podcast20737_ShowTrackInfoRunnable(Podcast20737 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast20737.DIALOG_SHOW_STATUS);
        owner.m_TrackTitle = item.title;
        owner.m_TrackArtist = "";
        owner.m_TrackAlbum = "";
        owner.m_TrackYear = "";
        owner.m_TrackShoutcast = "";
        owner.m_TrackDescription = item.description;
        // m_ShowingTrackInfo is set before showDialog, so it is already true while that call runs.
        owner.m_ShowingTrackInfo = true;
        owner.showDialog(Podcast20737.DIALOG_TRACK_INFO);
    }

    private final Podcast20737 owner;
    private final AudioItem item;
}
