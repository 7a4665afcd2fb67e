/*
 * Turns a TrackInfo lookup for the item given at construction into Podcast12485's track info
 * fields, then replaces the progress dialog with the metadata dialog. A null result gives the same
 * fields as Podcast12485_ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app476307;

final class Podcast12485_TrackInfoListener implements TrackInfoListener {

    final Podcast12485 outer;
    final AudioItem item;

    Podcast12485_TrackInfoListener(Podcast12485 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog is removed on both branches, before any field is written.
        this.outer.removeDialog(Podcast12485.DIALOG_PROGRESS);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty strings instead of nulls for artist, album and year.
        if (trackInfo != null) {
            // These are copied as they are, so a null value inside a non-null trackInfo still
            // reaches the field as null.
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
        this.outer.trackInfoDescription = this.item.description;
        // Set before dialog 2 opens.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Podcast12485.DIALOG_METADATA);
    }
}
