/*
 * Ties one audio item to its player, so the loader's completion reaches the player together with
 * that item. Messages with the selected codes are stored in the player's loadErrorMessage field.
 */
package com.quarevio.ali;

	/**
	 * Passes loader callbacks for one item on to the player.
	 */
	final class Audioplayer_1606844084_1fccfb5a47_AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener {
		final AudioItem item;
		final Audioplayer_1606844084_1fccfb5a47 player;

		@Override
		public final void onLoaded(AudioLoadResult audioLoadResult) {
			// The item comes from the constructor, not from the result, so each load reports the
			// item it was started for.
			player.onAudioLoaded(item, audioLoadResult);
		}

		Audioplayer_1606844084_1fccfb5a47_AudioLoadListenerAdapter(Audioplayer_1606844084_1fccfb5a47 audioplayer, AudioItem audioItem) {
			player = audioplayer;
			item = audioItem;
		}

		@Override
		public final void onMessage(String message, int code) {
			// Only codes -3 and -1 are kept as the load error message. Other codes are ignored,
			// and a later matching message replaces an earlier one.
			if (code == -3 || code == -1) {
				player.loadErrorMessage = message;
			}
		}
	}
