package com.quarevio.ali;

/**
 * Shows dialog 2 using only the item's title and description, with the other metadata fields
 * blank.
 */
final class Audioplayer_1606845398_e6c7a914e5$18 implements Runnable {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5$18(Audioplayer_1606845398_e6c7a914e5 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1606845398_e6c7a914e5.access$4500(this.outer);
        // Unlike the TrackInfoListener path, this runs before the info fields are filled and
        // before trackInfoChanged is set.
        Audioplayer_1606845398_e6c7a914e5.access$4700(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1606845398_e6c7a914e5.access$4300(this.outer);
        this.outer.trackInfoChanged = true;
        this.outer.showDialog(2);
    }
}
