/*
 * Player activity that plugs its own playlist manager and callback classes into PlayerActivity.
 * Each factory method binds a new callback to this instance and, where one is given, to the item.
 * The load listener records statusMessage, which onAudioLoaded later passes to playResult. The
 * track info callbacks fill the six info fields that trackInfoLines returns, and they set
 * trackInfoChanged before showing dialog 2.
 */
package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606845398_e6c7a914e5_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606845398_e6c7a914e5 extends PlayerActivity {
	/**
	 * Written by the load listener only for codes -3 and -1; nothing in this class resets it
	 * between loads.
	 */
	String statusMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Set true by both track info callbacks just before dialog 2 is shown. No code in these
	 * classes sets it back to false.
	 */
	boolean trackInfoChanged;

	/** The load listener's result: the file plays, or the message it kept shows. */
	void onAudioLoaded(AudioItem item, AudioLoadResult result) {
		playResult(item, result, statusMessage);
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606845398_e6c7a914e5_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606845398_e6c7a914e5_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606845398_e6c7a914e5_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		// setLoadedPlaylist and getLoadedPlaylist are static, so the playlist is kept at class
		// level in the manager and not in this activity.
		Audioplayer_1606845398_e6c7a914e5_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606845398_e6c7a914e5_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606845398_e6c7a914e5_AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606845398_e6c7a914e5_TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606845398_e6c7a914e5_ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606845398_e6c7a914e5_TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
	}
}
