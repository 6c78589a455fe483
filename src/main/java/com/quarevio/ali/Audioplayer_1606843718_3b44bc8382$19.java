package com.quarevio.ali;

import android.widget.Toast;

// A runnable to display error msg to user on UI thread.
final class Audioplayer_1606843718_3b44bc8382$19 implements Runnable
{
	final Audioplayer_1606843718_3b44bc8382 owner;

	Audioplayer_1606843718_3b44bc8382$19(Audioplayer_1606843718_3b44bc8382 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so the toast does not
		// show while it is still open.
		Toast.makeText(this.owner,
			R.string.unable_to_get_track_info, 1).show();
	}
}
