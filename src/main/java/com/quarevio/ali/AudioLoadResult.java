/*
 * Carries a load's outcome; a null or empty path means the load produced no file.
 */
package com.quarevio.ali;

/**
 * What the player plays: the local file of a track, or no path when the load failed.
 */
final class AudioLoadResult {
	final String path;

	AudioLoadResult(String path) {
		this.path = path;
	}

	boolean isEmpty() {
		return path == null || path.length() == 0;
	}
}
