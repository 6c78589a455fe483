/*
 * Turns one details lookup into screen state and shows it in dialog 2. Artist, album and genre
 * come from the result, and the title and file name come from the captured item.
 */
package com.quarevio.ali;

// Callback that receives the track details and shows the track info dialog
final class Audioplayer_1606843913_484f43bb9e_TrackInfoListenerAdapter implements TrackInfoListener {
	
	final Audioplayer_1606843913_484f43bb9e owner;
	final AudioItem itemPlaying;
	
	Audioplayer_1606843913_484f43bb9e_TrackInfoListenerAdapter (Audioplayer_1606843913_484f43bb9e owner, AudioItem itemPlaying)
	{
		this.owner = owner;
		this.itemPlaying = itemPlaying;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		
		// Marks the request finished on the screen before any field is touched.
		owner.onTrackInfoRequestDone();
		
		owner.infoTitle = itemPlaying.title;
		
		// A null trackInfo blanks artist, album and genre, so no values are carried over from an
		// earlier track.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		// The comment is always cleared.
		owner.infoComment = "";
		owner.infoFileName = itemPlaying.fileName;
		
		owner.refreshTrackInfo();
		// trackInfoShown is set before dialog 2 is shown.
		owner.trackInfoShown = true;
		
		// Prepared after the fields are set and refreshed, unlike ClearTrackInfoTask, which
		// prepares first.
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}
}
