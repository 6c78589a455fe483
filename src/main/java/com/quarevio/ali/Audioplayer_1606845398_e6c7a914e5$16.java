package com.quarevio.ali;

/**
 * Load listener bound to one item; the result goes to the outer instance together with that item.
 */
final class Audioplayer_1606845398_e6c7a914e5$16 implements AudioLoader.AudioLoadListener {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5$16(Audioplayer_1606845398_e6c7a914e5 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioLoadResult audioLoadResult) {
        Audioplayer_1606845398_e6c7a914e5.access$2900(this.outer, this.item, audioLoadResult);
    }

    @Override
    public final void onMessage(String msg, int progress) {
        // Only progress codes -3 and -1 replace the status message; other values are ignored.
        if (progress == -3 || progress == -1) {
            this.outer.statusMessage = msg;
        }
    }
}
