/*
 * Runnable used when an item's metadata is not fetched. It ends the info request and shows dialog
 * 2, built from the item's title and url, with trackName, trackArtist, trackAlbum and trackExtra
 * emptied.
 */
package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2_ClearTrackInfoTask
	implements Runnable
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2_ClearTrackInfoTask(Audioplayer_1606845542_d9ebc68cf2 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.onTrackInfoRequestDone();
		// Dialog 2 is dropped right after, before the new item fields and showingTrack are set.
		player.prepareTrackInfoDialog();
		player.itemTitle = item.title;
		player.trackName = "";
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackExtra = "";
		player.itemUrl = item.url;
		player.refreshTrackInfo();
		// Set before showDialog, in the same place as in the listener path.
		player.showingTrack = true;
		player.showDialog(2);
	}
}
