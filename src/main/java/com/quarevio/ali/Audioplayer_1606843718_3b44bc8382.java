/*
 * Binds the shared player screen to one playlist manager and one set of callback classes. Each
 * hook builds this screen's listener or task around the given item, and those objects write the
 * fields below, which onAudioLoaded and trackInfoLines read back.
 */
package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606843718_3b44bc8382_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606843718_3b44bc8382 extends PlayerActivity {
	/**
	 * Set by the load listener for codes -3 and -1; nothing in this class clears it, so playResult
	 * may receive the text of an earlier failure.
	 */
	String loadErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
	boolean trackInfoRequested;

	/** The load listener's result: the file plays, or the message it kept shows. */
	void onAudioLoaded(AudioItem item, AudioLoadResult result) {
		playResult(item, result, loadErrorMessage);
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
		return new Audioplayer_1606843718_3b44bc8382_AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606843718_3b44bc8382_TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606843718_3b44bc8382_ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606843718_3b44bc8382_TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		// Fixed order: title, artist, album, year, comment, path; the info callbacks fill these
		// before calling refreshTrackInfo.
		return new String[] { trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath };
	}
}
