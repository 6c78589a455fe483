package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606846213_27d228fd60_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606846213_27d228fd60 extends PlayerActivity {
	String loadErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean trackInfoReady;

	/** The load listener's result: the file plays, or the message it kept shows. */
	static void access$2900(Audioplayer_1606846213_27d228fd60 owner, AudioItem item, AudioLoadResult result) {
		owner.playResult(item, result, owner.loadErrorMessage);
	}

	static void access$4500(Audioplayer_1606846213_27d228fd60 owner) {
		owner.onTrackInfoRequestDone();
	}

	static void access$4300(Audioplayer_1606846213_27d228fd60 owner) {
		owner.refreshTrackInfo();
	}

	static void access$4700(Audioplayer_1606846213_27d228fd60 owner) {
		owner.prepareTrackInfoDialog();
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606846213_27d228fd60_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606846213_27d228fd60_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606846213_27d228fd60_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606846213_27d228fd60_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606846213_27d228fd60_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606846213_27d228fd60$16(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606846213_27d228fd60$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606846213_27d228fd60$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606846213_27d228fd60$19(this);
	}

	@Override
	String[] trackInfoLines() {
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath };
	}
}
