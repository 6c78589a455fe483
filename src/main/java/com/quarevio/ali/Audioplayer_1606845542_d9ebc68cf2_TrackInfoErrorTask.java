/*
 * Runnable for a failed metadata request. It closes dialog 3 and shows a long toast without
 * calling onTrackInfoRequestDone, and it leaves the track fields and showingTrack unchanged.
 */
package com.quarevio.ali;

import android.widget.Toast;

final class Audioplayer_1606845542_d9ebc68cf2_TrackInfoErrorTask
	implements Runnable
{

	final Audioplayer_1606845542_d9ebc68cf2 player;

	Audioplayer_1606845542_d9ebc68cf2_TrackInfoErrorTask(Audioplayer_1606845542_d9ebc68cf2 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
