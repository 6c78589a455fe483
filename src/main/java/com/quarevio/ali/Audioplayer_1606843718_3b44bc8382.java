package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606843718_3b44bc8382_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606843718_3b44bc8382 extends PlayerActivity {
	String loadErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
	boolean trackInfoRequested;

	/** The load listener's result: the file plays, or the message it kept shows. */
	static void access$2900(Audioplayer_1606843718_3b44bc8382 owner, AudioItem item, AudioLoadResult result) {
		owner.playResult(item, result, owner.loadErrorMessage);
	}

	static void access$4500(Audioplayer_1606843718_3b44bc8382 owner) {
		owner.onTrackInfoRequestDone();
	}

	static void access$4300(Audioplayer_1606843718_3b44bc8382 owner) {
		owner.refreshTrackInfo();
	}

	static void access$4700(Audioplayer_1606843718_3b44bc8382 owner) {
		owner.prepareTrackInfoDialog();
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606843718_3b44bc8382_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606843718_3b44bc8382_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606843718_3b44bc8382_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606843718_3b44bc8382_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606843718_3b44bc8382_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606843718_3b44bc8382$16(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606843718_3b44bc8382$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606843718_3b44bc8382$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606843718_3b44bc8382$19(this);
	}

	@Override
	String[] trackInfoLines() {
		return new String[] { trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath };
	}
}
