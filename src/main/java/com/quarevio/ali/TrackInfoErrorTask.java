/*
 * Runnable that dismisses dialog 3 on the player activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.quarevio.ali;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	@SuppressWarnings("hiding")
	final Audioplayer_1606844300_a1a4e82951 activity;
	
	TrackInfoErrorTask(Audioplayer_1606844300_a1a4e82951 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
       	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
