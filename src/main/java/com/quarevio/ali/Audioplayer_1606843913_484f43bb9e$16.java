package com.quarevio.ali;

// Callback that receives the downloaded track details
final class Audioplayer_1606843913_484f43bb9e$16 implements AudioLoader.AudioLoadListener {

	final Audioplayer_1606843913_484f43bb9e this$0;
	final AudioItem val$item;
	
	Audioplayer_1606843913_484f43bb9e$16(Audioplayer_1606843913_484f43bb9e this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onLoaded (AudioLoadResult audioLoadResult)
	{
		// The details are passed on together with the item this listener was created for.
		Audioplayer_1606843913_484f43bb9e.access$2900(this$0, val$item, audioLoadResult);
	}

	@Override
	public final void onMessage (String errorMsg, int errorCode)
	{
		// Only the messages of error codes -3 and -1 are kept
		if (errorCode == -3 || errorCode == -1)
		{
			// Any other error code leaves the previously stored message unchanged.
			this$0.trackErrorMessage = errorMsg;
		}
	}
}
