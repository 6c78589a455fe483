/*
 * Runnable for the case where no track details are available; the screen hands it out through
 * noTrackInfo.
 */
package com.quarevio.ali;

/**
 * This fallback shows dialog 2 with only the title and file name filled in. Every other info field
 * is blank.
 */
final class Audioplayer_1606843913_484f43bb9e_ClearTrackInfoTask implements Runnable {
	
	final Audioplayer_1606843913_484f43bb9e owner;
	final AudioItem itemPlaying;
	
	Audioplayer_1606843913_484f43bb9e_ClearTrackInfoTask (Audioplayer_1606843913_484f43bb9e owner, AudioItem itemPlaying)
	{
		this.owner = owner;
		this.itemPlaying = itemPlaying;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.onTrackInfoRequestDone();
		// Preparing comes before the fields are written, the reverse of the listener adapter's
		// order.
		owner.prepareTrackInfoDialog();
		
		// Title and file name come from the item that was captured, not from any loaded details.
		owner.infoTitle = itemPlaying.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		// fileName is derived from the URL when the item is built, so it is set even before any
		// download.
		owner.infoFileName = itemPlaying.fileName;
		
		owner.refreshTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
