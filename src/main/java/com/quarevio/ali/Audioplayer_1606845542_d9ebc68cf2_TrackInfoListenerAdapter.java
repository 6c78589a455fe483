/*
 * Receives the fetched metadata for one item and fills the player's track fields from it. Name,
 * artist and album come from the result, while title and url come from the item. It then refreshes
 * the info and shows dialog 2 in place of dialog 3.
 */
package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2_TrackInfoListenerAdapter
	implements TrackInfoListener
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2_TrackInfoListenerAdapter(Audioplayer_1606845542_d9ebc68cf2 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		// The info request is marked done before the new item's fields are set.
		player.onTrackInfoRequestDone();
		player.itemTitle = item.title;
		// With no track info, name, artist and album become empty strings rather than null.
		if (info != null)
		{
			player.trackName = info.name;
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
		} else
		{
			player.trackName = "";
			player.trackArtist = "";
			player.trackAlbum = "";
		}
		// trackExtra has no source here and is emptied on every call.
		player.trackExtra = "";
		player.itemUrl = item.url;
		player.refreshTrackInfo();
		player.showingTrack = true;
		// Dialog 2 is dropped after showingTrack is set, so showDialog builds it from the new track.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
