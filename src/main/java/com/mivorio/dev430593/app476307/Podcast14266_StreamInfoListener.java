package com.mivorio.dev430593.app476307;

final class Podcast14266_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Podcast14266 podcast;

	Podcast14266_StreamInfoListener(Podcast14266 paramPodcast14266, AudioItem paramAudioItem) {
		podcast = paramPodcast14266;
		item = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		if ((paramInt == StreamInfoTask.ERROR_HTTP) || (paramInt == StreamInfoTask.ERROR_BAD_PAGE))
			podcast.lastBadHtml = paramString;
	}

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo) {
		podcast.showTrackInfo(item, paramStreamInfo);
	}
}
