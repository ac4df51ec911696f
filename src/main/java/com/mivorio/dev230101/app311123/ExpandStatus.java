package com.mivorio.dev230101.app311123;

/**
 * The stage a playlist manager has reached with a playlist: loading it from its file, expanding
 * it from the resource arrays, or saving it. The manager stores the name of the latest one.
 */
public enum ExpandStatus {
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
