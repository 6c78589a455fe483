package com.quarevio.ali;

import android.widget.Toast;

final class Audioplayer_1606845542_d9ebc68cf2$19
	implements Runnable
{

	final Audioplayer_1606845542_d9ebc68cf2 player;

	Audioplayer_1606845542_d9ebc68cf2$19(Audioplayer_1606845542_d9ebc68cf2 audioplayer_1606845542_d9ebc68cf)
	{
		player = audioplayer_1606845542_d9ebc68cf;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, com.quarevio.ali.R.string.unable_to_get_track_info, 1).show();
	}
}
