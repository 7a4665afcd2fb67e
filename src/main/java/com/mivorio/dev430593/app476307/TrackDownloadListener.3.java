/*
 * Passes a finished download for one AudioItem on to Podcast20022.showTrackInfo and keeps the text
 * of some status reports.
 */
package com.mivorio.dev430593.app476307;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Podcast20022 podcast;

    TrackDownloadListener(Podcast20022 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.audioItem, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String text, int code) {
        // Only codes -3 and -1 store their text in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = text;
        }
    }
}
