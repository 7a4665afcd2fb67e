package com.mivorio.dev430593.app476307;

final class Podcast18276$16
	implements TrackInfoListener
{
	final Podcast18276 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
	
	// Dialog 3 is removed, and the fields are set before showDialog(2), so the dialog reads the
	// new values.
	this$0.removeDialog(3);
	this$0.trackInfoTitle = val$audioItem.title;
	
	if (trackinfo != null)
	{
		this$0.trackInfoArtist = trackinfo.artist;
		this$0.trackInfoAlbum = trackinfo.album;
		this$0.trackInfoYear = trackinfo.year;
	}
	else
	{
		// Without track info the fields are blanked, so no values from an earlier track remain.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
	}
	
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = val$audioItem.description;
	this$0.showingTrackInfo = true;
	this$0.showDialog(2);
	}

	Podcast18276$16(Podcast18276 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		val$audioItem = audioitem;
	}
}
