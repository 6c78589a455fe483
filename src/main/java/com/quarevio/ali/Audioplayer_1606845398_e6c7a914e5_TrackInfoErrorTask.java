/*
 * Runnable for a failed metadata request. Unlike the other track info callbacks, it does not call
 * onTrackInfoRequestDone and does not touch the info fields or trackInfoChanged.
 */
package com.quarevio.ali;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1606845398_e6c7a914e5_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1606845398_e6c7a914e5 outer;

    Audioplayer_1606845398_e6c7a914e5_TrackInfoErrorTask(Audioplayer_1606845398_e6c7a914e5 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
