/*
 * The values fall into the load, expand and save phases, with UNKNOWN outside all three.
 */
package com.quarevio.ali;

/**
 * The statuses a PlaylistManager writes to its shared preferences and puts on its broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
