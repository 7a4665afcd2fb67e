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
  		  // Dialog 3 is removed before dialog 2 is filled and shown.
  		  podcast.removeDialog(3);
		  Podcast18283.clearTrackDialog(podcast);
		  podcast.dialogTitle = item.title;
		  if (null != trackInfo) {
		      podcast.dialogArtist = trackInfo.artist;
		      podcast.dialogAlbum = trackInfo.album;
		      podcast.dialogYear = trackInfo.year;
		  } else {
		      // A null trackInfo leaves these fields as empty strings, so values from an earlier
		      // track are not shown.
		      podcast.dialogArtist = "";
		      podcast.dialogAlbum = "";
		      podcast.dialogYear = "";
		  }
		  podcast.dialogComment = "";
		  podcast.dialogUrl = item.url;
		  podcast.fillTrackDialog();
		  // Marked pending before refresh and show.
		  podcast.trackDialogPending = true;
		  podcast.refreshTrackDialog();
		  podcast.showDialog(2);	
		}
    }
