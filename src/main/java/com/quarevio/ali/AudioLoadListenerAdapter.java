/*
 * Forwards audio-load callbacks for one item to the player activity: a completed load calls
 * playItem with that item and its result, and messages with code -3 or -1 become the activity's
 * errorMessage.
 */
package com.quarevio.ali;

final class AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener {
	@SuppressWarnings("hiding")
	final Audioplayer_1606844300_a1a4e82951 activity;
	final AudioItem item;
	
	AudioLoadListenerAdapter(Audioplayer_1606844300_a1a4e82951 activity, AudioItem item) { 
		this.activity = activity; 
		this.item = item;
	}
	
	@Override
	public final void onLoaded(AudioLoadResult result) {
		activity.playItem(item, result);
	}
	

	@Override
	public final void onMessage(String message, int code) {
		switch(code) {
			case -3:
			case -1:
				activity.errorMessage = message;
				break;
			
			default:
				break;
		}
	}

	
}
