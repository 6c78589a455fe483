/*
 * Connects the loader to the player for one load, so the text stored by onMessage is what
 * onAudioLoaded later hands to playResult. The stored message lives on the player, so a message
 * from any listener of that player replaces the previous one.
 */
package com.quarevio.ali;

/**
 * Load listener bound to one item; the result goes to the outer instance together with that item.
 */
final class Audioplayer_1606845398_e6c7a914e5_AudioLoadListenerAdapter implements AudioLoader.AudioLoadListener {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5_AudioLoadListenerAdapter(Audioplayer_1606845398_e6c7a914e5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult audioLoadResult) {
        this.outer.onAudioLoaded(this.item, audioLoadResult);
    }

    @Override
    public final void onMessage(String msg, int code) {
        // Only codes -3 and -1 replace the status message; other values are ignored.
        if (code == -3 || code == -1) {
            this.outer.statusMessage = msg;
        }
    }
}
