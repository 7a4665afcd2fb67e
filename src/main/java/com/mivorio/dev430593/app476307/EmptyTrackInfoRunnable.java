/*
 * Closes the progress dialog on a Podcast18283 activity and opens its track-info dialog, filled
 * only with the item's title and description.
 */
package com.mivorio.dev430593.app476307;

    final class EmptyTrackInfoRunnable implements Runnable {
    	final Podcast18283 podcast;
    	final AudioItem item;

    	EmptyTrackInfoRunnable(Podcast18283 podcast, AudioItem item) {
    		this.podcast = podcast;
    		this.item = item;
    	}

		@Override
		public final void run() {
  		  podcast.removeDialog(Podcast18283.DIALOG_PROGRESS_ID);
		  podcast.trackInfoTitle = item.title;
		  
		  // Cleared so values from an earlier item never carry over into this dialog.
		  podcast.trackInfoArtist = "";
		  podcast.trackInfoAlbum = "";
		  podcast.trackInfoYear = "";
		  
		  podcast.trackInfoShoutcast = "";
		  podcast.trackInfoDescription = item.description;
		  podcast.showingTrackInfo = true;
		  podcast.showDialog(Podcast18283.DIALOG_TRACK_INFO_ID);			
		}
    }
