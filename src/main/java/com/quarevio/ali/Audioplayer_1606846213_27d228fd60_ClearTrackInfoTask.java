/*
 * Runs when an item's metadata is not fetched. It ends the request, then shows dialog 2 with the
 * title and path taken from the item.
 */
package com.quarevio.ali;

/**
 * Fallback when no track info is available. Only title and path are filled, and the other fields
 * are cleared before dialog 2 is shown.
 */
final class Audioplayer_1606846213_27d228fd60_ClearTrackInfoTask implements Runnable {
	
	final AudioItem audioItem;
	final Audioplayer_1606846213_27d228fd60 activity;
	
	Audioplayer_1606846213_27d228fd60_ClearTrackInfoTask(Audioplayer_1606846213_27d228fd60 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
		}
	
	@Override
	public final void run() {
        // Dialog 3 is removed first, as in the other track info callbacks of this activity.
        activity.removeDialog(3);
        
        activity.onTrackInfoRequestDone();
        
        // prepareTrackInfoDialog runs before the fields are filled and before trackInfoReady is
        // set. The listener path calls it only after both.
        activity.prepareTrackInfoDialog();

        activity.infoTitle = audioItem.title;

        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";

        activity.infoPath = audioItem.path;
        activity.refreshTrackInfo();
        // Set before showDialog so the dialog treats the fields as ready.
        activity.trackInfoReady = true;
        activity.showDialog(2);
        }
	}
