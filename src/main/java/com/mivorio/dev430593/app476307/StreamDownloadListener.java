/*
 * Forwards the result of a stream-info download to Podcast18283: good info goes to showTrackInfo
 * with the item, and the message of an HTTP or bad-page error is stored in lastBadHtml.
 */
package com.mivorio.dev430593.app476307;

    final class StreamDownloadListener implements StreamInfoTask.DownloadListener {
    	final Podcast18283 podcast;
    	final AudioItem item;

    	StreamDownloadListener(Podcast18283 podcast, AudioItem item) {
    		this.podcast = podcast;
    		this.item = item;
    	}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			podcast.showTrackInfo(item, streamInfo);			
		}

		@Override
		public final void onError(String message, int streamError) {			
		      // Any other error code is dropped and changes nothing.
		      if ((streamError == StreamInfoTask.ERROR_HTTP)||
                      (streamError == StreamInfoTask.ERROR_BAD_PAGE)){
		    	  podcast.lastBadHtml = message;
		      }
		}
    }
