package com.quarevio.ali;

/**
 * This fallback shows dialog 2 with only the title and file name filled in. Every other info field
 * is blank.
 */
final class Audioplayer_1606843913_484f43bb9e$18 implements Runnable {
	
	final Audioplayer_1606843913_484f43bb9e this$0;
	final AudioItem val$itemPlaying;
	
	Audioplayer_1606843913_484f43bb9e$18 (Audioplayer_1606843913_484f43bb9e this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$itemPlaying = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1606843913_484f43bb9e.access$4500(this$0);
		Audioplayer_1606843913_484f43bb9e.access$4700(this$0);
		
		// Title and file name come from the item that was captured, not from any loaded details.
		this$0.infoTitle = val$itemPlaying.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoFileName = val$itemPlaying.fileName;
		
		Audioplayer_1606843913_484f43bb9e.access$4300(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
