package com.mivorio.dev430593.app476307;

// Shows the track info dialog with only the item's own title and description.
final class Podcast20740$17 implements Runnable {

    final Podcast20740 podcast;
    final AudioItem item;

    Podcast20740$17(Podcast20740 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display path as the track info listener, but without fetched info.
        podcast.removeDialog(3);
        Podcast20740.access$4700(podcast);
        Podcast20740.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        // Cleared so details from a previously shown item do not carry over.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast20740.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
