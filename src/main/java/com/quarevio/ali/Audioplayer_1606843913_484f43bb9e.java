/*
 * The same player wiring as the other screens, with its own manager and callback classes; its info
 * fields hold genre and file name where the others hold year and path. Each hook builds an object
 * around this screen and the given item, and onAudioLoaded and trackInfoLines read back the fields
 * those objects write.
 */
package com.quarevio.ali;

import android.content.Intent;

/**
 * A player screen, run by Audioplayer_1606843913_484f43bb9e_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606843913_484f43bb9e extends PlayerActivity {
	/**
	 * Written by the load listener only for codes -3 and -1 and not cleared here, so an older
	 * failure's text can reach playResult.
	 */
	String trackErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
	boolean trackInfoShown;

	/** The load listener's result: the file plays, or the message it kept shows. */
	void onAudioLoaded(AudioItem item, AudioLoadResult result) {
		playResult(item, result, trackErrorMessage);
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606843913_484f43bb9e_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606843913_484f43bb9e_PlaylistManager.getPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606843913_484f43bb9e_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606843913_484f43bb9e_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606843913_484f43bb9e_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new Audioplayer_1606843913_484f43bb9e_AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1606843913_484f43bb9e_TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1606843913_484f43bb9e_ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1606843913_484f43bb9e_TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		// Order: title, artist, album, genre, comment, file name; the info callbacks fill the file
		// name from AudioItem.fileName rather than from the loaded path.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName };
	}
}
