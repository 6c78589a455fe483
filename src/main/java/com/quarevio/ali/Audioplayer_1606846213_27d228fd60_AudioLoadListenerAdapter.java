/*
 * Created by the activity's loadListener for each load, so the item passed to onAudioLoaded is
 * always the one the load was started for. The message kept in loadErrorMessage is shared by every
 * load of the activity, and onAudioLoaded later hands it to playResult.
 */
package com.quarevio.ali;

/**
 * Forwards the loader's callbacks for one audio item back to the activity. The activity and item
 * are fixed at construction.
 */
final class Audioplayer_1606846213_27d228fd60_AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener {
	
	final AudioItem audioItem;
	final Audioplayer_1606846213_27d228fd60 activity;
	
	Audioplayer_1606846213_27d228fd60_AudioLoadListenerAdapter(Audioplayer_1606846213_27d228fd60 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
		}
	
	@Override
	public final void onLoaded(AudioLoadResult result) {
        activity.onAudioLoaded(audioItem, result);
    }

	@Override
	public final void onMessage(String msg, int code) {
        
        // remember the message of failed loads
        switch (code) {
            // Other codes leave the stored message unchanged.
            case -3:
            case -1:
                activity.loadErrorMessage = msg;
                break;
                }

    	}
	}
