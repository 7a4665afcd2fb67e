/*
 * Shows the track-info dialog for an AudioItem using only the item's title and description, and
 * sets artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev430593.app476307;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Podcast12441 owner;

    ShowTrackInfoRunnable(Podcast12441 owner, AudioItem item) {
        this.owner =
                owner;
        this.item =
                item;
    }

    @Override
    public final void run() {
        // The dialog with id 3 is removed before the fields are filled and the dialog with id 2 is
        // shown; showingTrackInfo is set just before it appears.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.bindTrackInfo();
        owner.trackInfoTitle =
                item.title;
        owner.trackInfoArtist =
                "";
        owner.trackInfoAlbum =
                "";
        owner.trackInfoYear =
                "";
        owner.trackInfoShoutcast =
                "";
        owner.trackInfoDescription =
                item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo =
                true;
        owner.showDialog(2);
    }

}
