/*
 * Runnable for a failed track info request. It closes dialog 3 and shows a long toast instead of
 * an info dialog, and it leaves the info fields untouched.
 */
package com.quarevio.ali;

import android.widget.Toast;

	final class Audioplayer_1606844084_1fccfb5a47_TrackInfoErrorTask implements Runnable {
		final Audioplayer_1606844084_1fccfb5a47 player;

		Audioplayer_1606844084_1fccfb5a47_TrackInfoErrorTask(Audioplayer_1606844084_1fccfb5a47 audioplayer) {
			player = audioplayer;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			// The player serves as the Context.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
