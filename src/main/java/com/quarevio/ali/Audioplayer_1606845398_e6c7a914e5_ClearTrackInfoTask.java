/*
 * Runnable for an item whose metadata was not fetched. It ends the pending request and builds the
 * info view from the item alone, the same field set the listener path fills.
 */
package com.quarevio.ali;

/**
 * Shows dialog 2 using only the item's title and description, with the other metadata fields
 * blank.
 */
final class Audioplayer_1606845398_e6c7a914e5_ClearTrackInfoTask implements Runnable {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5_ClearTrackInfoTask(Audioplayer_1606845398_e6c7a914e5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Every track info callback of this player removes dialog 3 first, so it is gone before
        // dialog 2 or a toast appears.
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRequestDone();
        // Unlike the TrackInfoListener path, this runs before the info fields are filled and
        // before trackInfoChanged is set.
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        // The description comes from the item in both this task and the listener, so it appears
        // whether or not metadata was fetched.
        this.outer.infoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.trackInfoChanged = true;
        this.outer.showDialog(2);
    }
}
