/*
 * Runs playlist jobs (load from storage, expand from string-array resources, save) on the single
 * worker thread of an IntentService, one intent at a time. A process-wide static playlist links
 * the jobs: LOAD fills it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes it out. Each step records a status both in a field and in SharedPreferences, so other
 * components can poll it through the static readers. Results go out as local broadcasts. CANCEL is
 * handled at once on the main thread in onStartCommand, where it flags the running store or
 * expander.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quarevio.ali.Playlist.PlaylistExpander;
import com.quarevio.ali.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606843718_3b44bc8382_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of this service and by callers of the static
	 * accessors. It keeps its value after the service is destroyed, for as long as the process
	 * lives.
	 */
	static private Playlist currentPlaylist;
	
	static void setCurrentPlaylist (Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1606843718_3b44bc8382_PlaylistManager() {
		super("Audioplayer_1606843718_3b44bc8382_PlaylistManager");
		
		// Each new instance starts at UNKNOWN; the status saved in preferences is never read back
		// into this field.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so destroying the service during SAVING does not mark the
		// store as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning()) == true) {
			playlistStore.state = PlaylistStore.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning()) == true) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	static final String ACTION_LOAD = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.action.CANCEL";
	
	static public String getActionPrefix() { return "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager."; }
	
	static final String EXTRA_STATUS = "com.quarevio.ali.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.quarevio.ali.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quarevio.ali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quarevio.ali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.quarevio.ali.Audioplayer_1606843718_3b44bc8382.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Drops the trailing dot of the action prefix, so the preference file name ends in
	 * "PlaylistManager" rather than "PlaylistManager.".
	 */
	private final static String PREFERENCE_FILE_KEY = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here rather than in onHandleIntent so it can interrupt a job that is already
			// running on the worker. Once set, the flag stays true for this instance, so LOAD or
			// EXPAND intents it handles afterwards end as cancelled.
			if (ACTION_CANCEL.equals(action) == true) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = PlaylistStore.LoaderState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* Handles the load, expand and save actions on the worker thread.
	 * The load action expects the extras set by createLoadIntent() (see below).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action) == true) {
			setStatus(PlaylistStatus.LOADING);
			
			String filePath = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A null filename produces an error broadcast with no filename extra.
			if (filePath == null || "".equals(filePath) == true) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filePath, maxAgeMillisecs);
			
			// Cancellation can arrive during the load, so this check comes after it and takes
			// priority over any playlist that was loaded.
			if (cancelled == true || (playlistStore != null && playlistStore.isCancelled() == true) || (playlistBuilder != null && playlistBuilder.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast so receivers can fetch the playlist through
					// getCurrentPlaylist.
					currentPlaylist = loadedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action) == true) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist condensedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			
			if (condensedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String condensedPlaylistId = condensedPlaylist.id;
			
			// Callers must supply all four array IDs; the default 0 is never a valid resource ID,
			// and getStringArray throws Resources.NotFoundException for it.
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off here; savePlaylist checks the filename again
			// before it writes anything.
			boolean saveAfterExpanding = !"".equals(filename) == true && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;
			
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, condensedPlaylist.id);
				return;
			} else if (condensedPlaylist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					playlistBuilder = new PlaylistExpander(condensedPlaylist.id, condensedPlaylist.title);
					
					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesRes);
						String[] titles = resources.getStringArray(titlesRes);
						String[] descriptions = resources.getStringArray(descrRes);
						String[] trackTypes = resources.getStringArray(trackTypesRes);
						
						playlistBuilder.description = condensedPlaylist.description;
						playlistBuilder.artwork = condensedPlaylist.artwork;
						playlistBuilder.creator = condensedPlaylist.creator;
						playlistBuilder.category = condensedPlaylist.category;
						
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The expander may have been cancelled from the main thread while it was building. A
			// cancelled build is reported this way even if it returned a playlist.
			if (playlistBuilder != null && playlistBuilder.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, condensedPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// The service is given the condensed playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(condensedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replacing the shared playlist means a later SAVE intent writes the expanded
					// version.
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding == true) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, condensedPlaylistId);
			}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action) == true) {
			setStatus(PlaylistStatus.SAVING);
			
			// If nothing has been loaded or expanded, this is null and savePlaylist reports
			// ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlistToSave, filename);
			
			return;
		}
		
		// Nothing is left to do here, because onStartCommand already acted on the cancel before
		// this intent was dequeued.
		if (ACTION_CANCEL.equals(action) == true) {}
	}
	
	/* Playlist loading workflow:
	 *
	 * (i) Attempt to load a playlist given: filename and a maximum playlist age
	 *
	 * If the load was cancelled or failed, then STOP
	 *
	 * (ii)	Return loaded playlist if: the playlist is loaded and not older than the
	 * maximum playlist age OR maximum playlist age is not a positive number.
	 *
	 * (iii) Hand the loaded playlist to the AudioService.
	 */
	private Playlist loadPlaylist (String filename, long maxPlaylistAgeInMillisecs) {
		// A fresh store for each load is kept in the field so that CANCEL and onDestroy can reach
		// it while load() runs.
		playlistStore = new PlaylistStore();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {				
				// Taken before load() runs, so the age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				
				playlistStore.load(this, filename); // Step (i)
				// A failed load leaves the playlist null, and the status stays ERROR_LOADING
				// because the block below is skipped.
				if (playlistStore.hasFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (playlistStore.isCancelled() == false && playlistStore.hasFailed() == false) {
					long playlistAge = currentTime - playlistStore.timestamp;
					
					// With max age 86400000, a timestamp 90000000 ms old gives STALE. A timestamp
					// in the future gives a negative age and is also STALE. A max age of 0 or less
					// skips the check, so any age is accepted.
					if (maxPlaylistAgeInMillisecs > 0L &&
							(playlistAge < 0 || playlistAge > maxPlaylistAgeInMillisecs) == true) { // Step (ii)
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is converted only when it is fresh, so a stale result
						// returns null.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Step (iii)
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist has not been saved before
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist (Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			
			// The field is reassigned so CANCEL can reach the save store. onDestroy skips it
			// because the status is SAVING.
			playlistStore = new PlaylistStore(playlistToSave);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// Covers a null playlist and a null or empty filename, both reported as ERROR_SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is persisted, so the static readers see the worker's progress from
		// any context.
		writeStatusPreference("STATUS", newStatus);
	}
	
	private void writeStatusPreference (String key, PlaylistStatus status) {
		SharedPreferences store = getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
		
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously; callers here run on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. It reads the persisted value, not the
	 * instance field, so it works without a reference to the service.
	 */
	static PlaylistStatus readStatus (ContextWrapper activity) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences store = activity.getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
		
		if (store != null) {
			if (store.contains("STATUS") == true) {
				String statusName = store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusValue = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return statusValue;
	}
	
	/**
	 * Reflects the last status written to preferences, which is whatever the worker stored most
	 * recently.
	 */
	static boolean isExpanding (ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * LOADING and EXPANDING are the only statuses counted as busy here.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * SAVING and EXPANDING are the only statuses counted as busy here.
	 */
	static boolean isSavingOrExpanding (ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent loadIntent = new Intent(Audioplayer_1606843718_3b44bc8382_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1606843718_3b44bc8382_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1606843718_3b44bc8382_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted.
		loadIntent.putExtra(Audioplayer_1606843718_3b44bc8382_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	private void broadcastPlaylistSaved (String savedPlaylistFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
		// The saved filename is the only extra; receivers get no playlist ID.
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError (String errorPlaylistFilename, String errorPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so each caller sets the failure status before calling this
		// method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (errorPlaylistFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, errorPlaylistFilename);
		}
		
		if (errorPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

}
