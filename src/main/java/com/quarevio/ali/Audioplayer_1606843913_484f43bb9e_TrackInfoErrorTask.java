/*
 * Handed out through trackInfoFailed for a failed lookup; it leaves every info field and
 * trackInfoShown untouched.
 */
package com.quarevio.ali;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
final class Audioplayer_1606843913_484f43bb9e_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1606843913_484f43bb9e owner;
	
	Audioplayer_1606843913_484f43bb9e_TrackInfoErrorTask (Audioplayer_1606843913_484f43bb9e owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
