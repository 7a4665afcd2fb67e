/*
 * Receives a track info lookup result for one AudioItem and turns it into the Podcast18279 owner's
 * track info fields, then swaps GET_TRACK_INFO_DIALOG for INFO_DIALOG. The owner's fields are
 * shared state that the dialog reads, so every field is written before showDialog is called.
 */
package com.mivorio.dev430593.app476307;

// Inner class to handle the response after asking for the track information
final class Podcast18279_TrackInfoListener 
        implements TrackInfoListener {
    final Podcast18279 owner;
    final AudioItem item;
    
    Podcast18279_TrackInfoListener(Podcast18279 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    /**
     * Fills the owner's track info fields, using empty artist, album and year when trackInfo is
     * null. Then it sets showingTrackInfo and replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Podcast18279.GET_TRACK_INFO_DIALOG);
        
        // The title always comes from the item, never from trackInfo.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // Cleared on every call; trackInfo is never read for this field.
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(Podcast18279.INFO_DIALOG);
    }
}
