package com.valmelia.maknin.algerie;

/**
 * What Audio251538_PlaylistManager is doing or last did; stored by name in shared preferences.
 */
public enum PlaylistManagerStatus {
	/**
	 * Stored by name, so renaming a constant loses the saved value.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	/** Loaded a saved playlist young enough to use. */
	FRESH,
	/** The saved playlist is older than the maximum age. */
	STALE,
	NOT_FOUND,
	SAVED,
	EXPANDED,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
