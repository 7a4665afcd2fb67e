/*
 * Holds one AudioItem and the Podcast18279 screen. run changes only screen state: it removes
 * GET_TRACK_INFO_DIALOG, writes the shared trackInfo fields and showingTrackInfo, and shows
 * INFO_DIALOG.
 */
package com.mivorio.dev430593.app476307;

// Inner class to handle the response after asking for the track information when an error
// occurs.
final class Podcast18279_ShowTrackInfoRunnable 
        implements Runnable {
    /**
     * The screen whose fields and dialogs run writes; both fields are final and set once in the
     * constructor.
     */
    final Podcast18279 owner;
    final AudioItem item;
    
    Podcast18279_ShowTrackInfoRunnable(Podcast18279 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    /**
     * Same result as a null reply in Podcast18279_TrackInfoListener. Artist, album, year and shoutcast are
     * blanked, while title and description come from the item, and dialog 3 gives way to dialog 2.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Podcast18279.GET_TRACK_INFO_DIALOG);
        
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoArtist = "";
        
        owner.trackInfoAlbum = "";
        
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        // Set after every field, just before the dialog is requested.
        owner.showingTrackInfo = true;
        
        owner.showDialog(Podcast18279.INFO_DIALOG);
    }
}
