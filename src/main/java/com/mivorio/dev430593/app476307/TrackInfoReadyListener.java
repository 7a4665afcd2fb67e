/*
 * Takes fetched track info for an item, fills the Podcast18283 track-info fields from it, then
 * replaces the progress dialog with the track-info dialog; the shoutcast field is always cleared.
 */
package com.mivorio.dev430593.app476307;

    final class TrackInfoReadyListener implements TrackInfoListener {
    	final Podcast18283 podcast;
    	final AudioItem item;

    	TrackInfoReadyListener(Podcast18283 podcast, AudioItem item) {
    		this.podcast = podcast;
    		this.item = item;
    	}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
  		  podcast.removeDialog(Podcast18283.DIALOG_PROGRESS_ID);
		  podcast.trackInfoTitle = item.title;
		  // With a null result only the title and description are set, which matches what
		  // EmptyTrackInfoRunnable shows.
		  if (null != trackInfo) {
		      podcast.trackInfoArtist = trackInfo.artist;
		      podcast.trackInfoAlbum = trackInfo.album;
		      podcast.trackInfoYear = trackInfo.year;
		  } else {
		      podcast.trackInfoArtist = "";
		      podcast.trackInfoAlbum = "";
		      podcast.trackInfoYear = "";
		  }
		  podcast.trackInfoShoutcast = "";
		  podcast.trackInfoDescription = item.description;
		  podcast.showingTrackInfo = true;
		  podcast.showDialog(Podcast18283.DIALOG_TRACK_INFO_ID);	
		}
    }
