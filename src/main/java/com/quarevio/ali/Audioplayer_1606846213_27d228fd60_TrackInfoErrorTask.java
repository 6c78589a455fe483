/*
 * Runnable posted for a failed metadata request. It does not call onTrackInfoRequestDone, and it
 * leaves trackInfoReady and the info fields as they were.
 */
package com.quarevio.ali;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a toast. No info dialog is opened.
 */
final class Audioplayer_1606846213_27d228fd60_TrackInfoErrorTask implements Runnable {
	
	final Audioplayer_1606846213_27d228fd60 activity;
	
	Audioplayer_1606846213_27d228fd60_TrackInfoErrorTask(Audioplayer_1606846213_27d228fd60 activity) {
		this.activity = activity;
		}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
