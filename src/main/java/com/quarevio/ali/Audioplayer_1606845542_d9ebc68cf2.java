package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606845542_d9ebc68cf2_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606845542_d9ebc68cf2 extends PlayerActivity {
	String errorStatus;
	String itemTitle, trackName, trackArtist, trackAlbum, trackExtra, itemUrl;
	boolean showingTrack;

	/** The load listener's result: the file plays, or the message it kept shows. */
	static void handleAudioLoaded(Audioplayer_1606845542_d9ebc68cf2 player, AudioItem item, AudioLoadResult result) {
		player.playResult(item, result, player.errorStatus);
	}

	/** The playing track's info request is over. */
	static void clearPlayback(Audioplayer_1606845542_d9ebc68cf2 player) {
		player.onTrackInfoRequestDone();
	}

	/** Puts the track's info into dialog 2 when it is there. */
	static void prepareTrack(Audioplayer_1606845542_d9ebc68cf2 player) {
		player.refreshTrackInfo();
	}

	/** Drops dialog 2, so that it is built anew from the fields. */
	static void refreshView(Audioplayer_1606845542_d9ebc68cf2 player) {
		player.prepareTrackInfoDialog();
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606845542_d9ebc68cf2$16(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606845542_d9ebc68cf2$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606845542_d9ebc68cf2$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606845542_d9ebc68cf2$19(this);
	}

	@Override
	String[] trackInfoLines() {
		return new String[] { itemTitle, trackName, trackArtist, trackAlbum, trackExtra, itemUrl };
	}
}
