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
  		  podcast.removeDialog(3);
		  Podcast18283.clearTrackDialog(podcast);
		  // Unlike TrackInfoReadyListener, this refreshes before the fields are filled.
		  podcast.refreshTrackDialog();
		  podcast.dialogTitle = item.title;
		  
		  // No track info, so these fields are shown blank.
		  podcast.dialogArtist = "";
		  podcast.dialogAlbum = "";
		  podcast.dialogYear = "";
		  
		  podcast.dialogComment = "";
		  podcast.dialogUrl = item.url;
		  podcast.fillTrackDialog();
		  podcast.trackDialogPending = true;
		  podcast.showDialog(2);			
		}
    }
