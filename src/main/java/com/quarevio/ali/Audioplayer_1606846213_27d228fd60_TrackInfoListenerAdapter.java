/*
 * Callback for one item's fetched metadata. Title and path come from the item, artist, album and
 * genre come from the result, and the comment is cleared. After refreshTrackInfo and
 * trackInfoReady, prepareTrackInfoDialog and showDialog(2) run in that order.
 */
package com.quarevio.ali;

/**
 * Fills the activity's info fields from the loaded track info, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1606846213_27d228fd60_TrackInfoListenerAdapter implements TrackInfoListener {
	
	final AudioItem audioItem;
	final Audioplayer_1606846213_27d228fd60 activity;
	
	Audioplayer_1606846213_27d228fd60_TrackInfoListenerAdapter(Audioplayer_1606846213_27d228fd60 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        
        // The request is ended before any field is written, as in ClearTrackInfoTask.
        activity.onTrackInfoRequestDone();
        
        activity.infoTitle = audioItem.title;

        // Missing info gives empty strings rather than null, so the dialog never reads null
        // fields.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
            }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            }

        // No source for the comment is read, so it is emptied on every call.
        activity.infoComment = "";

        activity.infoPath = audioItem.path;

        activity.refreshTrackInfo();
        
        // Set before showDialog so the dialog finds the fields already filled.
        activity.trackInfoReady = true;
        
        activity.prepareTrackInfoDialog();
        
        activity.showDialog(2);
        }
	}
