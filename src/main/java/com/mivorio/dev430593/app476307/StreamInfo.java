/*
 * Immutable value built by StreamInfoTask from the fields of one status line.
 */
package com.mivorio.dev430593.app476307;

/**
 * A stream server's status as its status page gives it: whether the stream is up, its listeners,
 * bitrate and current song title. The shared empty() object means no stream info; screens compare
 * it by identity.
 */
public class StreamInfo {

	/**
	 * Every number is 0 and the title is empty, so EMPTY also reads as a stream that is down.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while a source is streaming. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Parameters follow the status line's order, current listeners first and status second, not
	 * the order of the fields.
	 */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared object for "no stream info". */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The current song title, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
