/*
 * Fills the track info dialog using only the AudioItem's title and description, then replaces the
 * progress dialog with it.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Podcast20022 podcast;

    ShowTrackInfoRunnable(Podcast20022 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast20022.DIALOG_GETTING_TRACK_INFO);
        this.podcast.clearDialogState();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.audioItem.title;
        // The other fields are set to empty strings so that no values left from an earlier track
        // appear. updateTrackViews runs only after every field is set.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.updateTrackViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast20022.DIALOG_TRACK_INFO);
    }
}
