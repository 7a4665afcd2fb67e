/*
 * Applies a finished track info lookup for one AudioItem to Podcast20743. Title and description
 * come from the item, artist, album and year come from the TrackInfo, and DIALOG_TRACK_INFO
 * replaces DIALOG_PROGRESS. Podcast20743_ShowTrackInfoRunnable and
 * Podcast20743_TrackInfoErrorRunnable cover the no-metadata and failure cases.
 */
package com.mivorio.dev430593.app476307;

final class Podcast20743_TrackInfoListener implements TrackInfoListener {
	final /* synthetic */ Podcast20743 activity;
	final /* synthetic */ AudioItem item;
	
	Podcast20743_TrackInfoListener(final Podcast20743 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields behind dialog 2 are filled in and dialog 2 is
		// shown.
		this.activity.removeDialog(Podcast20743.DIALOG_PROGRESS);
		this.activity.trackInfoTitle = this.item.title;
    	// A null result blanks artist, album and year, so values left from an earlier item are not
    	// shown.
    	if (trackInfo != null) {
    		this.activity.trackInfoArtist = trackInfo.artist;
    		this.activity.trackInfoAlbum = trackInfo.album;
    		this.activity.trackInfoYear = trackInfo.year;
    	}
    	else {
    		this.activity.trackInfoArtist = "";
    		this.activity.trackInfoAlbum = "";
    		this.activity.trackInfoYear = "";
    	}
    	// trackInfoShoutcast is never read from trackInfo, so it ends blank on both branches.
    	this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Podcast20743.DIALOG_TRACK_INFO);
	}
}
