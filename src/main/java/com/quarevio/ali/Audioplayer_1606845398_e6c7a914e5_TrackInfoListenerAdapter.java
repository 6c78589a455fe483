/*
 * Receives the fetched metadata for one item and turns it into the player's info fields, the same
 * set that ClearTrackInfoTask fills from the item alone. Title and description always come from
 * the item, whatever the result holds. Control ends in showDialog(2), after refreshTrackInfo has
 * seen the new fields.
 */
package com.quarevio.ali;

/**
 * Fills the outer info fields from the item plus the track metadata, then switches from dialog 3
 * to dialog 2.
 */
final class Audioplayer_1606845398_e6c7a914e5_TrackInfoListenerAdapter implements TrackInfoListener {
    final Audioplayer_1606845398_e6c7a914e5 outer;
    final AudioItem item;

    Audioplayer_1606845398_e6c7a914e5_TrackInfoListenerAdapter(Audioplayer_1606845398_e6c7a914e5 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRequestDone();
        this.outer.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            // Only artist, album and genre are read from the result.
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is emptied even when trackInfo is present.
        this.outer.infoComment = "";
        // The description is taken from the item, not from trackInfo.
        this.outer.infoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        // Set before prepareTrackInfoDialog and showDialog run.
        this.outer.trackInfoChanged = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
