package com.mivorio.dev430593.app476307;

/**
 * Does the same as TrackInfoLoadedCallback with null info.
 */
final class ShowEmptyTrackInfoTask implements Runnable {

    final AudioItem item;
    final Podcast20732 outer;

    ShowEmptyTrackInfoTask(final Podcast20732 inOuter, final AudioItem inItem) {
        this.outer = inOuter;
        this.item = inItem;
    }

    @Override
    public void run() {
        //Cancel dialog and show track info without artist, album or year
        outer.removeDialog(Podcast20732.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoShowing = true;
        outer.showDialog(Podcast20732.DIALOG_SHOWING_TRACK_INFO);
    }

}
