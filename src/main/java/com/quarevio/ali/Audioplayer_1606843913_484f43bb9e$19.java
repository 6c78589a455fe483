package com.quarevio.ali;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
final class Audioplayer_1606843913_484f43bb9e$19 implements Runnable {

	final Audioplayer_1606843913_484f43bb9e this$0;
	
	Audioplayer_1606843913_484f43bb9e$19 (Audioplayer_1606843913_484f43bb9e this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
