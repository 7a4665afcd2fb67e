/*
 * Applies a TrackInfo reply for one AudioItem to the Podcast18276 screen. The screen's shared
 * trackInfo fields are rewritten from the item and the reply, and dialog 2 then shows them in
 * place of dialog 3.
 */
package com.mivorio.dev430593.app476307;

final class Podcast18276_TrackInfoListener
	implements TrackInfoListener
{
	final Podcast18276 podcast;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	
	// Dialog 3 is removed, and the fields are set before showDialog(2), so the dialog reads the
	// new values.
	podcast.removeDialog(3);
	podcast.trackInfoTitle = audioItem.title;
	
	if (trackInfo != null)
	{
		podcast.trackInfoArtist = trackInfo.artist;
		podcast.trackInfoAlbum = trackInfo.album;
		podcast.trackInfoYear = trackInfo.year;
	}
	else
	{
		// Without track info the fields are blanked, so no values from an earlier track remain.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
	}
	
	// Shoutcast is blanked whether or not a reply arrived.
	podcast.trackInfoShoutcast = "";
	podcast.trackInfoDescription = audioItem.description;
	podcast.showingTrackInfo = true;
	podcast.showDialog(2);
	}

	Podcast18276_TrackInfoListener(Podcast18276 podcast, AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
}
