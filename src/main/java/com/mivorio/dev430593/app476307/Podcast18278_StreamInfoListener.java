/*
 * Carries a StreamInfoTask download result for one AudioItem back to the Podcast18278 screen.
 * Success calls showTrackInfo with the item fixed at construction. Failure touches only
 * lastBadHtml, and only for ERROR_HTTP or ERROR_BAD_PAGE.
 */
package com.mivorio.dev430593.app476307;

	// Passed to Downloader to callback with results
	
	final class Podcast18278_StreamInfoListener implements StreamInfoTask.DownloadListener
	{
		/**
		 * Holds the activity and the item the info was requested for, so the result is shown for
		 * that item.
		 */
		final Podcast18278 outer;
		/**
		 * Final, so every callback refers to the item given when the listener was made.
		 */
		final AudioItem item;
		
		Podcast18278_StreamInfoListener(Podcast18278 podcast, AudioItem audioItem)
		{
			super();
			outer = podcast;
			item = audioItem;
		}
		
		// Called with the downloaded track info
		@Override
		public final void onStreamInfo(StreamInfo info)
		{
			outer.showTrackInfo(item, info);
		}
		
		// Called when track info could not be retrieved
		@Override
		public final void onError(String bad_html, int reason)
		{
			// Remember the response for failure reasons -3 and -1
			if((reason == StreamInfoTask.ERROR_HTTP) || 
					(reason == StreamInfoTask.ERROR_BAD_PAGE)){
				// Any other reason leaves the previously stored lastBadHtml in place.
				outer.lastBadHtml = bad_html;
			}
		}
	}
