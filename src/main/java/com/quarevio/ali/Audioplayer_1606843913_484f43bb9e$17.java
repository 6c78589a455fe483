package com.quarevio.ali;

// Callback that receives the track details and shows the track info dialog
final class Audioplayer_1606843913_484f43bb9e$17 implements TrackInfoListener {
	
	final Audioplayer_1606843913_484f43bb9e this$0;
	final AudioItem val$itemPlaying;
	
	Audioplayer_1606843913_484f43bb9e$17 (Audioplayer_1606843913_484f43bb9e this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$itemPlaying = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		
		Audioplayer_1606843913_484f43bb9e.access$4500(this$0);
		
		this$0.infoTitle = val$itemPlaying.title;
		
		// A null trackInfo blanks artist, album and genre, so no values are carried over from an
		// earlier track.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		
		// The comment is always cleared.
		this$0.infoComment = "";
		this$0.infoFileName = val$itemPlaying.fileName;
		
		Audioplayer_1606843913_484f43bb9e.access$4300(this$0);
		// trackInfoShown is set before dialog 2 is shown.
		this$0.trackInfoShown = true;
		
		Audioplayer_1606843913_484f43bb9e.access$4700(this$0);
		
		this$0.showDialog(2);
	}
}
