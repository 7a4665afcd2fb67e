/*
 * Only the constants are defined here; the code that reads the setting decides what each mode
 * does.
 */
package com.mivorio.dev430593.app476307;

/**
 * The default play mode of the settings: STREAM plays a remote episode from its URL, DOWNLOAD
 * downloads the file into the cache and plays it from there.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
