/*
 * Runnable for one item that takes down GET_TRACK_INFO_DIALOG and opens TRACK_INFO_DIALOG using
 * only the item's own text. Every field is written before showingTrackInfo is set and showDialog
 * runs, so the dialog never meets values left from an earlier track.
 */
package com.mivorio.dev430593.app476307;

/**
 * Fallback when no track info is available: only the item's title and description are filled, and
 * every other field is blank.
 */
final class Podcast21822_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Podcast21822 podcast;

    Podcast21822_ShowTrackInfoRunnable(Podcast21822 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast21822.GET_TRACK_INFO_DIALOG);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast21822.TRACK_INFO_DIALOG);
    }
}
