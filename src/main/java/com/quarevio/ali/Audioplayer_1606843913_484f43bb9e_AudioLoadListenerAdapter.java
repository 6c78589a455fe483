/*
 * Hands one load's result to its player screen, together with the item it was made for, and keeps
 * failure text for the screen to show.
 */
package com.quarevio.ali;

// Callback that receives the downloaded track details
final class Audioplayer_1606843913_484f43bb9e_AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener {

	final Audioplayer_1606843913_484f43bb9e owner;
	final AudioItem item;
	
	Audioplayer_1606843913_484f43bb9e_AudioLoadListenerAdapter(Audioplayer_1606843913_484f43bb9e owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * On failure AudioLoader calls onMessage first, so trackErrorMessage is already set when this
	 * arrives.
	 */
	@Override
	public final void onLoaded (AudioLoadResult audioLoadResult)
	{
		// The details are passed on together with the item this listener was created for.
		owner.onAudioLoaded(item, audioLoadResult);
	}

	@Override
	public final void onMessage (String errorMsg, int errorCode)
	{
		// Only the messages of error codes -3 and -1 are kept
		if (errorCode == -3 || errorCode == -1)
		{
			// Any other error code leaves the previously stored message unchanged.
			owner.trackErrorMessage = errorMsg;
		}
	}
}
