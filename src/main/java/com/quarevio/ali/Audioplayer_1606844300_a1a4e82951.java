/*
 * Player activity that supplies PlayerActivity with its playlist manager and with callback objects
 * for loading audio and fetching track info, each bound to this instance. The playlist is read and
 * written through static methods of the manager class, so it is held at class level rather than in
 * this activity. history collects items in the order they are added, and ready decides the
 * caption.
 */
package com.quarevio.ali;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen, run by Audioplayer_1606844300_a1a4e82951_PlaylistManager and its own callback classes.
 */
public class Audioplayer_1606844300_a1a4e82951 extends PlayerActivity {
	/**
	 * playItem hands this to playResult unchanged; it stays null until something assigns it.
	 */
	String errorMessage;
	String title, artist, album, cover, description, url;
	/**
	 * When false, setAppStateCaption shows the app name even if title is already set.
	 */
	boolean ready;

	/** The tracks whose info was asked for, oldest first. */
	final List<AudioItem> history = new ArrayList<AudioItem>();

	/** The load listener's result: the file plays, or the message it kept shows. */
	void playItem(AudioItem item, AudioLoadResult result) {
		playResult(item, result, errorMessage);
	}

	void addHistoryEntry() {
		// Appends the current playing item each time, so an item asked for twice appears twice.
		// Nothing in this class removes entries.
		history.add(playing);
	}

	/** The track info button is there for a track with an address. */
	void updateStateButtons() {
		// Only url decides the button state; the other info fields play no part.
		findViewById(R.id.track_info).setEnabled(url != null);
	}

	/** The caption is the track's title once its info is ready. */
	void setAppStateCaption() {
		// A null title with ready true passes null to setTitle.
		setTitle(ready ? title : getString(R.string.app_name));
	}

	@Override
	Class<?> playlistManager() {
		return Audioplayer_1606844300_a1a4e82951_PlaylistManager.class;
	}

	@Override
	String playlistActionPrefix() {
		return Audioplayer_1606844300_a1a4e82951_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1606844300_a1a4e82951_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606844300_a1a4e82951_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1606844300_a1a4e82951_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	AudioLoader.AudioLoadListener loadListener(AudioItem item) {
		return new AudioLoadListenerAdapter(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new TrackInfoListenerAdapter(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoLines() {
		// A fresh array on each call, so writing into it leaves the fields unchanged; unset fields
		// come through as null.
		return new String[] { title, artist, album, cover, description, url };
	}
}
