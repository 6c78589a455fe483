/*
 * Runs when an info lookup fails: it closes dialog 3, shows a long toast, and touches no track
 * info field.
 */
package com.quarevio.ali;

import android.widget.Toast;

// A runnable to display error msg to user on UI thread.
final class Audioplayer_1606843718_3b44bc8382_TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1606843718_3b44bc8382 owner;

	Audioplayer_1606843718_3b44bc8382_TrackInfoErrorTask(Audioplayer_1606843718_3b44bc8382 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Dialog 3 is removed first, so the toast does not show while it is still open.
		Toast.makeText(this.owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
