/*
 * PlayerActivity calls it through runOnUiThread after a successful read.
 */
package com.quarevio.ali;

/**
 * Told on the UI thread of the tags read from the playing track's file.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
