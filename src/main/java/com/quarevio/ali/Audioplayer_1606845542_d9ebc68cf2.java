/*
 * Player activity that supplies PlayerActivity with this screen's playlist manager and callback
 * objects, each bound to this instance. The load listener stores errorStatus, which onAudioLoaded
 * hands to playResult. The track info callbacks fill the item and track fields and set
 * showingTrack before dialog 2 is shown. The playlist itself is kept through static methods of the
 * manager class.
 */
package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606845542_d9ebc68cf2_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606845542_d9ebc68cf2 extends PlayerActivity {
	/**
	 * Only the load listener writes it, for codes -3 and -1. Nothing in this class clears it.
	 */
	String errorStatus;
	String itemTitle, trackName, trackArtist, trackAlbum, trackExtra, itemUrl;
	/**
	 * Both track info callbacks set it true, and no code in these classes sets it to false.
	 */
	boolean showingTrack;

	/** The load listener's result: the file plays, or the message it kept shows. */
	void onAudioLoaded(AudioItem item, AudioLoadResult result) {
		playResult(item, result, errorStatus);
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
		return new Audioplayer_1606845542_d9ebc68cf2_AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606845542_d9ebc68cf2_TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606845542_d9ebc68cf2_ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606845542_d9ebc68cf2_TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		// A fresh array on each call, so writing into it leaves the fields as they are; fields
		// that were never filled come through as null.
		return new String[] { itemTitle, trackName, trackArtist, trackAlbum, trackExtra, itemUrl };
	}
}
