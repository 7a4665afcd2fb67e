/*
 * Receives track info for an audio item, closes the getting-track-info dialog, fills the outer
 * instance's track-info fields from the item and the info, then shows the track-info dialog.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoLoadedCallback implements TrackInfoListener {

    final AudioItem item;
    final Podcast20732 outer;

    TrackInfoLoadedCallback(final Podcast20732 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo inTrackInfo) {
        outer.removeDialog(Podcast20732.DIALOG_GETTING_TRACK_INFO);

        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, the same result that
        // ShowEmptyTrackInfoTask gives.
        if (inTrackInfo != null) {
            outer.trackInfoArtist = inTrackInfo.artist;
            outer.trackInfoAlbum = inTrackInfo.album;
            outer.trackInfoYear = inTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoShowing = true;
        outer.showDialog(Podcast20732.DIALOG_SHOWING_TRACK_INFO);
    }

}
