/*
 * Enumerates the stages a playlist passes through while loading, expanding and saving. Loading and
 * expanding each have error and cancelled outcomes; saving has only an error one.
 */
package com.mivorio.dev430593.app476307;

/**
 * Status of a podcast's playlist manager. It is stored in shared preferences and broadcast by its
 * name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
