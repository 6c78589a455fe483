package com.quarevio.ali;

/**
 * Fills the outer info fields from the item plus the track metadata, then switches from dialog 3
 * to dialog 2.
 */
final class Audioplayer_1606845398_e6c7a914e5$17 implements TrackInfoListener {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5$17(Audioplayer_1606845398_e6c7a914e5 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1606845398_e6c7a914e5.access$4500(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1606845398_e6c7a914e5.access$4300(this.outer);
        // Set before access$4700 and showDialog run.
        this.outer.trackInfoChanged = true;
        Audioplayer_1606845398_e6c7a914e5.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
