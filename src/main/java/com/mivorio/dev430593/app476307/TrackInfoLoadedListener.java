/*
 * Fills the owner's track-info fields from a TrackInfo result, then removes the dialog with id 3
 * and shows the dialog with id 2 with showingTrackInfo set.
 */
package com.mivorio.dev430593.app476307;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;
    final Podcast12441 owner;

    TrackInfoLoadedListener(Podcast12441 owner, AudioItem item) {
        this.owner =
                owner;
        this.item =
                item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTitle =
                item.title;

        // The title and description always come from the item. Artist, album and year come from
        // trackInfo, or become empty strings when it is null, and the shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            owner.trackInfoArtist =
                    trackInfo.artist;
            owner.trackInfoAlbum =
                    trackInfo.album;
            owner.trackInfoYear =
                    trackInfo.year;
        } else {
            owner.trackInfoArtist =
                    "";
            owner.trackInfoAlbum =
                    "";
            owner.trackInfoYear =
                    "";
        }

        owner.trackInfoShoutcast =
                "";
        owner.trackInfoDescription =
                item.description;
        owner.showingTrackInfo =
                true;
        owner.showDialog(2);
    }

}
