/*
 * Turns a TrackInfo lookup result for the item given at construction into Podcast12447's track
 * info fields, then replaces the progress dialog with the track info dialog. With a null result it
 * ends the same way as Podcast12447_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12447_TrackInfoListener implements TrackInfoListener {
    final Podcast12447 outer;
    final AudioItem currentItem;

    Podcast12447_TrackInfoListener(final Podcast12447 podcast, final AudioItem item) {
        this.outer = podcast;
        this.currentItem = item;
    }

    /**
     * Title and description come from the captured item; artist, album and year come from
     * trackInfo, blank when it is null. The fields must be set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(Podcast12447.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTitle = this.currentItem.title;
        if (trackInfo != null) {
            // References are copied as they are, so a null field inside a non-null trackInfo stays
            // null rather than becoming blank.
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always blank for track info loaded here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.currentItem.description;
        // This is set to true on every path, including a null trackInfo.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast12447.DIALOG_TRACK_INFO);
    }
}
