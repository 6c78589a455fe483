/*
 * Listener built by loadListener for each load. onLoaded hands the player the item this listener
 * was made for, and onMessage keeps the selected messages in errorStatus for the player's next
 * onAudioLoaded.
 */
package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2_AudioLoadListenerAdapter
	implements AudioLoader.AudioLoadListener
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2_AudioLoadListenerAdapter(Audioplayer_1606845542_d9ebc68cf2 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result)
	{
		player.onAudioLoaded(item, result);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 record the message in errorStatus. Other codes are ignored here.
		if (code == -3 || code == -1)
		{
			player.errorStatus = message;
		}
	}

}
