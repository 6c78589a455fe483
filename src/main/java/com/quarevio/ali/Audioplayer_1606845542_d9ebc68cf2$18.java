package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2$18
	implements Runnable
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2$18(Audioplayer_1606845542_d9ebc68cf2 audioplayer_1606845542_d9ebc68cf, AudioItem audioitem)
	{
		player = audioplayer_1606845542_d9ebc68cf;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.clearPlayback(player);
		// The view is refreshed right after clearing, before the new item fields and showingTrack
		// are set.
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.refreshView(player);
		player.itemTitle = item.title;
		player.trackName = "";
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackExtra = "";
		player.itemUrl = item.url;
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.prepareTrack(player);
		player.showingTrack = true;
		player.showDialog(2);
	}
}
