/*
 * Loads, expands and saves one playlist on an IntentService worker thread, and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a stored playlist through a PlaylistStore and checks its age, EXPAND builds a fuller
 * playlist from four string-array resources with a PlaylistExpander, and SAVE writes the held
 * playlist back to a file. The current playlist lives in a static field, so it outlives the
 * service instance, and every status change is also written to private SharedPreferences so that
 * static helpers can query it from any context. CANCEL is acted on in onStartCommand on the main
 * thread, by flagging the store and expander that the worker thread checks after each step.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606845398_e6c7a914e5_PlaylistManager extends IntentService {

	/**
	 * Each success broadcast sets this before sending, so a receiver calling getLoadedPlaylist
	 * sees the new playlist.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. It is never cleared in an instance, so after a CANCEL every later LOAD or
	 * EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A new store or expander is created for each operation; both are shared with the main thread
	 * so that CANCEL and onDestroy can flag them.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1606845398_e6c7a914e5_PlaylistManager() {
		super("Audioplayer_1606845398_e6c7a914e5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Only a store that is still loading or saving is flagged, and not at all while the
			// status is SAVING, so a save can finish.
			if (store != null && (store.isLoading() || store.isSaving())) {
				store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}	
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent, which queues intents behind the running
			// one; flagging the shared objects now lets the running load or expansion see the
			// cancel.
			if ("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if ("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.LOAD".equals(action)) {
			// Load
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
			// The default 1000*60*60*24 is 86,400,000 ms; createLoadIntent passes 0, which
			// loadPlaylist treats as no age limit.
			long maxAgeMilliSecs = intent.getLongExtra("com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); //default is 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked before the result, so a playlist that was read before
				// the cancel arrived is dropped.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Set loaded playlist reference before broadcast.
						Intent broadcast = new Intent();
						broadcast.setAction("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}		
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

		} else if ("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.EXPAND".equals(action)) {
			// Expand
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String loadedPlaylistId = playlist.id;
			int filesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.quarevio.ali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// Expand loaded playlist synchronously
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.baseUrl = playlist.baseUrl;
						expander.audioFolder = playlist.audioFolder;
						expander.recitationId = playlist.recitationId;
						expander.sourceType = playlist.sourceType;
						// The four arrays come from the resource ids in the intent, and base
						// settings are copied from the loaded playlist before the tracks are
						// added.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after the build, because a CANCEL on the main thread may call
			// expander.cancel() while addTracks runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					// Set loaded playlist reference before broadcast.
					Intent broadcast = new Intent();
					broadcast.setAction("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save) {
					// Runs after the EXPANDED broadcast, so the persisted status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}

		} else if ("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.SAVE".equals(action)) {
			// Save
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent
					.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
			// Saves whatever is in the static field; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(playlist, filename);

		} else if ("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel is handled in onStartCommand.
		}
		
	}

	/**
	 * Returns a playlist only if the store loaded without failure or cancel and its age is within
	 * the limit; otherwise it returns null, with the reason left in status. Example: with a limit
	 * of 86,400,000 ms, a file stored two hours earlier has an age of 7,200,000 and is FRESH,
	 * while one stored two days earlier is STALE. A negative age (timestamp after now) is stale
	 * unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the age.
				long timestampNow = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = timestampNow - store.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it; a missing file is
				// reported as NOT_FOUND rather than as an error.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename. On success it sets SAVED and sends
	 * PLAYLIST_SAVED; on bad input or an IOException it sets ERROR_SAVING and sends ERROR with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			failed = true;
		} else {
			// Status is SAVING before the store is assigned, so an onDestroy during the save
			// leaves the store alone; an explicit CANCEL still flags it.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so that the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; callers are on the worker thread, so blocking there
				// keeps the main thread free.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it works from any component without a running service. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.action.LOAD", null, context, Audioplayer_1606845398_e6c7a914e5_PlaylistManager.class);
		intent.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * STATUS is read from the field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Action and broadcast names all start with this prefix; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.quarevio.ali.Audioplayer_1606845398_e6c7a914e5.PlaylistManager.";
	}

	
}
