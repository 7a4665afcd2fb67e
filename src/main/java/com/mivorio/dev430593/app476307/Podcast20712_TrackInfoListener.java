/*
 * Success callback for a Podcast20712 track info lookup on one AudioItem. It rewrites all of the
 * owner's track info fields on each call, taking title and description from the item and artist,
 * album and year from trackInfo. It then opens dialog 2 to show them.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20712_TrackInfoListener implements TrackInfoListener {
    final Podcast20712 podcast;
    final AudioItem item;

    Podcast20712_TrackInfoListener(Podcast20712 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        // The title never comes from trackInfo.
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            // Values are copied as given; their members are not checked for null.
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            // Blanks are stored when there is no track info, so the dialog does not show values
            // left over from an earlier track.
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo contains.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Set before showDialog(2), which follows as the last step.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
