package com.quarevio.ali;

final class Audioplayer_1606845542_d9ebc68cf2$17
	implements TrackInfoListener
{

	final Audioplayer_1606845542_d9ebc68cf2 player;
	final AudioItem item;

	Audioplayer_1606845542_d9ebc68cf2$17(Audioplayer_1606845542_d9ebc68cf2 audioplayer_1606845542_d9ebc68cf, AudioItem audioitem)
	{
		player = audioplayer_1606845542_d9ebc68cf;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		// Playback is cleared before the new item's fields are set, so prepareTrack starts from a
		// clean state.
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.clearPlayback(player);
		player.itemTitle = item.title;
		// With no track info, name, artist and album become empty strings rather than null.
		if (trackinfo != null)
		{
			player.trackName = trackinfo.name;
			player.trackArtist = trackinfo.artist;
			player.trackAlbum = trackinfo.album;
		} else
		{
			player.trackName = "";
			player.trackArtist = "";
			player.trackAlbum = "";
		}
		player.trackExtra = "";
		player.itemUrl = item.url;
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.prepareTrack(player);
		player.showingTrack = true;
		// Refreshed after showingTrack is set so the view shows the new track.
		com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.refreshView(player);
		player.showDialog(2);
	}
}
