/*
 * Holds a playlist and moves it between three forms: a compact one with metadata but no tracks,
 * the expanded one that PlaylistExpander builds from parallel string arrays, and a private
 * properties file that PlaylistStore writes and reads. The file format and the copy both rest on
 * metadataFields, which finds the fields by reflection, so a new String or boolean field of
 * Playlist is saved, loaded and copied with no other change. Both workers cancel through a flag
 * set from another thread and checked before each track.
 */
package com.quarevio.ali;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, title, metadata and tracks. A compact playlist has no tracks yet; the
 * PlaylistExpander builds the full one from four string arrays, and the PlaylistStore saves it to
 * and loads it from a private file.
 */
class Playlist {
	String id;
	String title;
	String artist, album, genre, description, subtitle, category, creator;
	String imageUrl, artwork, coverArt, imageName;
	String baseUrl, baseUri, downloadDir, folder, audioFolder, filePrefix;
	String config, encodedVersion, trackType, recitationId, sourceType;
	boolean ascending;
	/**
	 * Not metadata, since a List is neither String nor boolean; tracks are written under their own
	 * track.N. keys instead.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The id, title and metadata fields: every instance field but the tracks. */
	private static List<Field> metadataFields() {
		List<Field> fields = new ArrayList<Field>();
		// Only Playlist's own declared fields are taken, so a PlaylistExpander's arrays and flags
		// never count as metadata. Order doesn't matter, because every use matches the fields by
		// name.
		for (Field field : Playlist.class.getDeclaredFields()) {
			Class<?> type = field.getType();
			if (!Modifier.isStatic(field.getModifiers()) && (type == String.class || type == boolean.class)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static void copyMetadata(Playlist from, Playlist to) {
		try {
			for (Field field : metadataFields()) {
				// Works with a PlaylistExpander as the source, because the fields belong to
				// Playlist.
				field.set(to, field.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Saves a playlist (PlaylistStore(playlist)) or loads one (PlaylistStore()). Setting state to
	 * CANCELLED from another thread ends a running load as cancelled.
	 */
	static final class PlaylistStore {
		enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a CANCELLED written by another thread is seen at the running load's next
		 * check.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;

		PlaylistStore() {}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; a file that is no playlist, IOException. */
		void load(Context context, String filename) throws IOException {
			// This overwrites a CANCELLED set before the call, so only a cancel that lands during
			// the load takes effect.
			state = LoaderState.LOADING;
			Properties properties = new Properties();
			try (InputStream in = context.openFileInput(filename)) {
				properties.load(in);
				// A missing timestamp or track count makes the parse throw NumberFormatException,
				// which the catch below reports as "Not a playlist file".
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				Playlist loaded = new Playlist(null, null);
				for (Field field : metadataFields()) {
					String value = properties.getProperty(field.getName());
					// A missing boolean key reads as false and a missing string key as null,
					// matching the null fields that save leaves out.
					if (field.getType() == boolean.class) {
						field.setBoolean(loaded, Boolean.parseBoolean(value));
					} else {
						field.set(loaded, value);
					}
				}
				// Tracks are keyed by index: with tracks=2, the keys track.0.url through
				// track.1.type are read, and a missing key gives a null value.
				int count = Integer.parseInt(properties.getProperty("tracks"));
				for (int i = 0; i < count; i++) {
					// A cancel returns with the state CANCELLED and playlist unchanged, so
					// toPlaylist still gives the earlier result or null.
					if (state == LoaderState.CANCELLED) {
						return;
					}
					String key = "track." + i + ".";
					AudioItem item = new AudioItem(properties.getProperty(key + "url"), properties.getProperty(key + "title"),
							properties.getProperty(key + "description"), properties.getProperty(key + "type"));
					loaded.tracks.add(item);
				}
				// Set only after every track is read, so a failed or cancelled load never exposes
				// a partial playlist.
				playlist = loaded;
			} catch (FileNotFoundException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (IOException | RuntimeException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// A cancel that arrives after the loop leaves the state CANCELLED even though the
			// playlist has been set.
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			timestamp = System.currentTimeMillis();
			Properties properties = new Properties();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				properties.setProperty("timestamp", Long.toString(timestamp));
				for (Field field : metadataFields()) {
					Object value = field.get(playlist);
					// Null fields are left out rather than written as "null", so they load back as
					// null.
					if (value != null) {
						properties.setProperty(field.getName(), value.toString());
					}
				}
				properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
				for (int i = 0; i < playlist.tracks.size(); i++) {
					AudioItem item = playlist.tracks.get(i);
					String key = "track." + i + ".";
					putIfSet(properties, key + "url", item.url);
					putIfSet(properties, key + "title", item.title);
					putIfSet(properties, key + "description", item.description);
					putIfSet(properties, key + "type", item.type);
				}
				properties.store(out, null);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		private static void putIfSet(Properties properties, String key, String value) {
			if (value != null) {
				properties.setProperty(key, value);
			}
		}

		/** The loaded playlist, or null when no load has succeeded. */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isPending() { return state == LoaderState.PENDING; }
		boolean isLoading() { return state == LoaderState.LOADING; }
		boolean isSaving() { return state == LoaderState.SAVING; }
		boolean isRunning() { return isLoading() || isSaving(); }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean hasFailed() { return state == LoaderState.FAILED; }
	}

	/**
	 * Builds the full playlist: the compact playlist's id, title and metadata, set on the expander,
	 * and one track per entry of the four string arrays. cancel() makes build() return null.
	 */
	static final class PlaylistExpander extends Playlist {
		/**
		 * Volatile, because cancel() may come from another thread while build() runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;
		/**
		 * With this empty default, build() without addTracks gives a playlist with no tracks.
		 */
		private String[] files = new String[0];
		private String[] titles, descriptions, trackTypes;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		Playlist build() {
			running = true;
			try {
				Playlist expanded = new Playlist(id, title);
				// The id, title and metadata set on this expander are copied onto a plain
				// Playlist, which carries none of the expander's state.
				copyMetadata(this, expanded);
				// The files array sets the track count; the other arrays are read through entry().
				for (int i = 0; i < files.length; i++) {
					if (cancelled) {
						return null;
					}
					expanded.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
				}
				// Checked again after the loop, so a cancel during the last track still yields
				// null.
				return cancelled ? null : expanded;
			} finally {
				// Runs on every exit, including the null returns, so isPending() is false from the
				// first build() on.
				running = false;
				done = true;
			}
		}

		private static String entry(String[] array, int index) {
			// A null or shorter array gives "" for the missing entry; three files and two titles,
			// for example, give a third track titled "".
			return array != null && index < array.length ? array[index] : "";
		}

		void cancel() { cancelled = true; }
		boolean isCancelled() { return cancelled; }
		boolean isPending() { return !running && !done; }
		boolean isRunning() { return running; }
	}
}
