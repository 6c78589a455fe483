/*
 * A third player screen with its own playlist manager and callback classes. The hooks build those
 * objects around this screen, and onAudioLoaded and trackInfoLines read back the fields they fill.
 */
package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606844084_1fccfb5a47_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606844084_1fccfb5a47 extends PlayerActivity {
	/**
	 * Read when a load result arrives; nothing in this class sets or clears it.
	 */
	String loadErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
	/**
	 * Nothing in this class reads or writes this flag.
	 */
	boolean showingTrackInfo;

	/** The load listener's result: the file plays, or the message it kept shows. */
	void onAudioLoaded(AudioItem item, AudioLoadResult result) {
		playResult(item, result, loadErrorMessage);
	}

	/**
	 * Each override below only delegates to this screen's own manager class or builds one of its
	 * callback objects.
	 */
	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606844084_1fccfb5a47_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606844084_1fccfb5a47_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606844084_1fccfb5a47_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606844084_1fccfb5a47_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606844084_1fccfb5a47_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606844084_1fccfb5a47_AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606844084_1fccfb5a47_TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606844084_1fccfb5a47_ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606844084_1fccfb5a47_TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		// Order: title, artist, album, year, comment, path, the same layout as the first screen
		// rather than the genre and file-name one.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath };
	}
}
