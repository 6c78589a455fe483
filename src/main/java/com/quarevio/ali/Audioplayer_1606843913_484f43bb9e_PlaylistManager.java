/*
 * Runs playlist work for the app on the IntentService worker thread, one queued intent at a time:
 * LOAD reads a saved playlist and checks its age, EXPAND adds resource track arrays to the current
 * playlist and can then save it, and SAVE writes the current playlist. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag work that is already running. The static
 * currentPlaylist is shared across these steps: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it, so a playlist must be loaded or set before either. Each status change is kept in a
 * volatile field and also written to shared preferences, where the static helpers read it back.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Audioplayer_1606843913_484f43bb9e_PlaylistManager extends IntentService {

	/**
	 * Local broadcast actions; every broadcast from this class goes through broadcaster and
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String BCAST_PLAYLIST_LOADED = "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BCAST_ERROR = "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.broadcast.ERROR";

   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread; each load, save or expand replaces them.
    */
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it after or before their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1606843913_484f43bb9e_PlaylistManager() {
		super(Audioplayer_1606843913_484f43bb9e_PlaylistManager.class.getSimpleName());
	}


	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs broadcaster, and IntentService calls onCreate before any
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while status is SAVING, so a save in
		// progress is not cut off.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a CANCEL reaches a busy worker; the CANCEL intent
		// still goes to super and later hits the empty branch in onHandleIntent.
		if (intent != null) {
			if ("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Try to load a saved playlist.
				String filename = intent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns
				// the age check off.
				final long maxAgeMs = intent.getLongExtra("com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMs);

				// Checked after the load returns because a CANCEL may arrive while it runs; the
				// expander tested here is the one left by an earlier EXPAND.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (p == null) {
				// No saved file, or not fresh.
					Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
					
					broadcaster.sendBroadcast(i);
					return;
				}
				// Broadcast the loaded playlist.
				if (p != null) {
					Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending because only the id travels in the intent; receivers
					// fetch the playlist through getCurrentPlaylist.
					currentPlaylist = p;
					i.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);

					i.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", p.id);
	
					broadcaster.sendBroadcast(i);
				}
				return;
			}
			else if ("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist with the track arrays from the resources.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = source.id;
				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				final int fileNamesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.FILES_RES_ID", 0);
				final int fileTitlesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int fileDescResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int fileTypesResId = intent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((filename != null && "".equals(filename)) ? false : intent.getBooleanExtra("com.quarevio.ali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist p = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							final String[] fileNames = resources.getStringArray(fileNamesResId);
							final String[] fileTitles = resources.getStringArray(fileTitlesResId);
							final String[] fileDesc = resources.getStringArray(fileDescResId);
							final String[] fileTypes = resources.getStringArray(fileTypesResId);
							// Copying these fields from source keeps the base URI, version, order
							// and description in the built playlist.
							expander.baseUri = source.baseUri;
						expander.encodedVersion = source.encodedVersion;
						expander.ascending = source.ascending;
						expander.description = source.description;
							p = expander.addTracks(fileNames, fileTitles, fileDesc, fileTypes).build();
						}
					}
				}

				// Expansion cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
				
					// AudioService is told before broadcast receivers and is given the source
					// playlist.
					AudioService.onPlaylistExpanded(source);

					// Broadcast the expanded playlist.
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE writes the expanded
						// one.
						currentPlaylist = p;
						i.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", p.id);						
	
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;					
				}
				// The save runs after the EXPANDED broadcast, so receivers get that first and then
				// SAVED or ERROR.
				if (saveAfterExpanding)
					savePlaylist(p, filename);
				return;
			}	
			else if ("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}	
			else if ("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}	
		}
	}

	// If a value is returned the caller knows the file was loaded and can
	// get the playlist content; if null nothing was loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// Returns null on failure, cancel, a stale file or a missing file, leaving status as
		// ERROR_LOADING, LOADING, STALE or NOT_FOUND for the caller's NOT_LOADED broadcast.
		Playlist p = null;
		// Kept in the field so CANCEL and onDestroy can reach the running load.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before loading, so the load time is not counted in the file's age.
				long currentTimeMs = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// The load may have been cancelled or may have failed.
				if (store.isCancelled() || store.hasFailed())
					return p;
				// If the file was loaded check if it is fresh.
				long ageMs = currentTimeMs - store.timestamp;
				// With maxAgeMs 86400000 and a timestamp 25 hours old, ageMs is 90000000, so the
				// file is STALE; a timestamp in the future gives a negative age and is also stale.
				if (maxAgeMs > 0 &&
					(ageMs < 0 || ageMs > maxAgeMs)) {
					// Not fresh.
					setStatus(PlaylistStatus.STALE);
				}
				else {
					p = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the load before the LOADED broadcast is sent.
					AudioService.onPlaylistLoaded(p);
					
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Status is already SAVING here, so onDestroy leaves this store alone.
		store = new Playlist.PlaylistStore(p);
		if (store == null)
			return;
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Field first, then preferences; commit writes synchronously, so getStatus sees the value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus("STATUS", s);
	}
	
	private void storeStatus(String k, PlaylistStatus v) {
		SharedPreferences prefs = getSharedPreferences("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(k, v.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper c) {
		// UNKNOWN is returned if no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests the stored status, not this instance's field, so callers need no running service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent("com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.action.LOAD", null, c, Audioplayer_1606843913_484f43bb9e_PlaylistManager.class);
		i.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts any saved file whatever its age.
		i.putExtra("com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * STATUS comes from the current field, so setStatus must come before each call; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String pId) {
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		if (pId != null)
			i.putExtra("com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID", pId);
		broadcaster.sendBroadcast(i);
	}
	/**
	 * Actions and broadcasts start with this prefix. Extras use
	 * "com.quarevio.ali.PlaylistManager.extra." instead, which does not.
	 */
	public static String getPrefix() {
		return "com.quarevio.ali.Audioplayer_1606843913_484f43bb9e.PlaylistManager.";
	}

}
