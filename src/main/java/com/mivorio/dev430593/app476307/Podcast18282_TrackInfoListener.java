/*
 * Applies a track info lookup result for one AudioItem to the Podcast18282 owner. Title and
 * description always come from the item. Artist, album and year come from the result, or are
 * blanked when it is null, and shoutcast is always blanked.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18282_TrackInfoListener implements TrackInfoListener {
    final Podcast18282 podcast;
    final AudioItem item;

    Podcast18282_TrackInfoListener(Podcast18282 podcast, AudioItem audioItem) {
    	this.podcast = podcast;
    	item = audioItem;
    }

    /**
     * Removes dialog 3, fills the track info fields from the result and then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	podcast.removeDialog(3);
    	podcast.trackInfoTitle = item.title;
    	if (info != null) {
    		podcast.trackInfoArtist = info.artist;
    		podcast.trackInfoAlbum = info.album;
    		podcast.trackInfoYear = info.year;
    	} else {
    		podcast.trackInfoArtist = "";
    		podcast.trackInfoAlbum = "";
    		podcast.trackInfoYear = "";
    	}	// end else
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	// Set together with the other fields, before the dialog opens.
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
    }
}
