/*
 * Shares loaded playlists through a static concurrent map keyed by id; a null playlist or id is
 * ignored.
 */
package com.quarevio.ali;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of the playlists that the PlaylistManagers have loaded, by id.
 */
final class AudioService {
	static final ConcurrentMap<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

	private AudioService() {}

	static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			playlists.put(playlist.id, playlist);
		}
	}

	/** The compact playlist is dropped once its expanded form replaces it. */
	static void onPlaylistExpanded(Playlist compactPlaylist) {
		if (compactPlaylist != null && compactPlaylist.id != null) {
			// Removes only when the id still maps to this very instance, so a newer playlist
			// stored under that id stays.
			playlists.remove(compactPlaylist.id, compactPlaylist);
		}
	}
}
