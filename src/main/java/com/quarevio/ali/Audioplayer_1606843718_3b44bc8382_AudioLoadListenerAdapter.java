/*
 * Forwards one load's outcome to its player screen, together with the item it was created for.
 */
package com.quarevio.ali;

// A listener to capture the results of an audio load op and hand them on,
// keeping the message of certain failures.
final class Audioplayer_1606843718_3b44bc8382_AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener
{
	final Audioplayer_1606843718_3b44bc8382 owner;
	/**
	 * Fixed at creation, so the result is reported with the item that was requested.
	 */
	final AudioItem item;
	Audioplayer_1606843718_3b44bc8382_AudioLoadListenerAdapter(Audioplayer_1606843718_3b44bc8382 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * AudioLoader.fail calls onMessage just before this, so loadErrorMessage already holds the
	 * failure text when onAudioLoaded reads it.
	 */
	@Override
	public final void onLoaded(AudioLoadResult result)
	{
		// Pass results to the player
		this.owner.onAudioLoaded(this.item, result);
	}

	/**
	 * Only messages with status -3 or -1 are kept, and each new one overwrites the last. All other
	 * messages are dropped.
	 */
	@Override
	public final void onMessage(String msg, int status)
	{
		// Keep the message for status codes -3 and -1
		if ((status == -3)
			|| (status == -1))
			this.owner.loadErrorMessage = msg;
	}
}
