/*
 * Success callback for a Podcast20711 track info lookup on one AudioItem. The owner's track
 * fields, which dialog 2 displays, are all rewritten on every call. Title and description come
 * from the item, artist, album and year come from trackInfo or blanks, and shoutcast is always
 * blank.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20711_TrackInfoListener implements TrackInfoListener {
    final Podcast20711 podcast;
    final AudioItem track;

    Podcast20711_TrackInfoListener(Podcast20711 activity, AudioItem audioItem)
    {
        podcast = activity;
        track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        podcast.removeDialog(3);
        podcast.trackTitle = track.title;
        // Without track info, the metadata fields are blanked rather than left with values from an
        // earlier track.
        if (trackInfo != null)
        {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            // Copied without a null check on each member.
            podcast.trackYear = trackInfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // Always blank on this path, whatever the track info holds.
        podcast.trackShoutcast = "";
        podcast.trackDescription = track.description;
        // The fields are set before dialog 2 is shown, so the dialog displays the new values.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
