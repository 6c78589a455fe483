package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2$16
	implements AudioLoader.AudioLoadListener
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2$16(Audioplayer_1606845542_d9ebc68cf2 audioplayer_1606845542_d9ebc68cf, AudioItem audioitem)
	{
		player = audioplayer_1606845542_d9ebc68cf;
		item = audioitem;
	}

	@Override
	public final void onLoaded(AudioLoadResult audioloadresult)
	{
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.handleAudioLoaded(player, item, audioloadresult);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 record the message in errorStatus. Other codes are ignored here.
		if (i == -3 || i == -1)
		{
			player.errorStatus = s;
		}
	}

}
