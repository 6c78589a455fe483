package com.quarevio.ali;

/**
 * Fallback when no track info is available. Only title and path are filled, and the other fields
 * are cleared before dialog 2 is shown.
 */
final class Audioplayer_1606846213_27d228fd60$18 implements Runnable {
	
	final AudioItem audioItem;
	final Audioplayer_1606846213_27d228fd60 activity;
	
	Audioplayer_1606846213_27d228fd60$18(Audioplayer_1606846213_27d228fd60 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
		}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        
        Audioplayer_1606846213_27d228fd60.access$4500(activity);
        
        Audioplayer_1606846213_27d228fd60.access$4700(activity);

        activity.infoTitle = audioItem.title;

        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";

        activity.infoPath = audioItem.path;
        Audioplayer_1606846213_27d228fd60.access$4300(activity);
        // Set before showDialog so the dialog treats the fields as ready.
        activity.trackInfoReady = true;
        activity.showDialog(2);
        }
	}
