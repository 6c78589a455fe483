/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through in-app local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistStore, checks its age and publishes it as the static current playlist. An
 * expand rebuilds the current playlist with tracks from string-array resources and can save the
 * result, while a save writes the current playlist to a file. Every step records a PlaylistStatus
 * in a volatile field and in shared preferences, so other components can query progress through
 * the static readStatus helpers. Cancel requests are taken in onStartCommand on the main thread
 * and flag the loader, the expander and the cancelled field that the worker checks.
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

public class Audioplayer_1606845542_d9ebc68cf2_PlaylistManager extends IntentService {
	
	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand
	 * before it is queued.
	 */
	private static final String ACTION_LOAD = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of outgoing broadcasts, sent with LocalBroadcastManager so only receivers in this
	 * app process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys used both in incoming intents and in outgoing broadcasts; EXTRA_FILENAME and
	 * EXTRA_STATUS appear in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.quarevio.ali.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.quarevio.ali.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quarevio.ali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quarevio.ali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quarevio.ali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file where setStatus stores the status under the key "STATUS", read back by
	 * readStatus.
	 */
	private static final String PREFERENCES_FILE = "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by every loadPlaylist and savePlaylist call; the main thread reads it to cancel
	 * whatever store is current.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	
	/**
	 * Created anew for each expand request and cancelled from the main thread on cancel or
	 * destroy.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Static, so it outlives a single service instance; broadcastLoaded and broadcastExpanded set
	 * it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * Matches the common prefix of the action and broadcast names declared above.
	 */
	public static String getActionPrefix() {
	    return "com.quarevio.ali.Audioplayer_1606845542_d9ebc68cf2.PlaylistManager.";
	    }
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1606845542_d9ebc68cf2_PlaylistManager() {
        super("Audioplayer_1606845542_d9ebc68cf2_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Set up here because onCreate runs before any onHandleIntent call that broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
	    
	    // The store is cancelled only while not saving, so a save in progress is left to finish;
	    // the expander is cancelled regardless of status.
	    if (status != PlaylistStatus.SAVING) {
	        if (playlistLoader != null) {
    	        if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
    	            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    	            }
	            }    
	        }
	    
	    if (playlistBuilder != null) {
	        if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
	            playlistBuilder.cancel();
	            }
	        }

	    super.onDestroy();
	    }

	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because onHandleIntent processes intents one at a time; a cancel queued
            // behind a running load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                    }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                    }

                stopSelf();
                }
            }
        
        // The super call still queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                	}

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load because the main thread may cancel during it; a cancel
                // wins even when a playlist was loaded.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                	}
                
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING; receivers read which
                // one from EXTRA_STATUS.
                if (playlist != null) {
                	broadcastLoaded(filename, playlist);
                	}
                else {
                	broadcastNotLoaded(filename);
                	}
                }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Local copy so the checks and the build below all use one playlist even if the
                // static field is reassigned.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                    }
                
                final String id = pl.id;
                
                Playlist playlist = null;
                
                // string-array resource ids describing the tracks
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here; a null filename still passes and is then
                // rejected by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                    }
                else if (pl != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The expander keeps the id and title of the current playlist, and the
                        // next lines copy album, cover art, artist and genre so the expanded
                        // playlist keeps that metadata.
                        playlistBuilder = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (playlistBuilder != null) {

                            // Each of the four extras must carry the id of a string-array resource
                            // for these lookups.
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            
                            playlistBuilder.album = pl.album;
                            playlistBuilder.coverArt = pl.coverArt;
                            playlistBuilder.artist = pl.artist;
                            playlistBuilder.genre = pl.genre;
                            
                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                
                // Checked again because a cancel from the main thread can reach the builder while
                // tracks are being added.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                	}

                // AudioService is told about the playlist as it was before expansion, while the
                // broadcast publishes the new one; a requested save then moves the status from
                // EXPANDED on to SAVING and SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        }
                    }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    }
                
                }
            else if (ACTION_SAVE.equals(action)) {
                
                // Saves the static current playlist; savePlaylist sets SAVING again and reports a
                // null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                }
            else if (ACTION_CANCEL.equals(action)) {
                
                // cancelling is handled in onStartCommand
                
                }
            
            }
        }

    /**
     * Returns a playlist only if it loaded without error or cancel and passed the age check.
     * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                
                // load if available
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                // Cancelled or failed loads leave the result null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    }
                else {
                    
                    final long age = now - playlistLoader.timestamp;
                    
                    // reject stale playlist, or too old
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        }
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the loaded broadcast goes out
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        
        return playlist;
    	}

    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        	}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The new store replaces any store from an earlier load, so a later cancel or destroy
		// targets this save.
		playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null) {
            return;
        	}

		// Only the IOException path clears this, so SAVED and its broadcast follow only a save
		// that returned normally.
		boolean isSaved = true;
		try {
            playlistLoader.save(this, filename);
        	}
		catch (IOException ioex) {
            ioex.printStackTrace();
            isSaved = false;
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        	}

		if (isSaved) {
		    setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filename);
		    }
        }
	
    /**
     * The field serves this instance and its error broadcasts; the preference copy serves
     * readStatus callers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
        }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored status is in
                // place before the next step runs.
                ed.commit();
            	}
        	}
        }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // The stored value is the enum name written by saveStatus, mapped back with
                // valueOf.
                value = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            	}
        	}
        return value;
    	}
    
    /**
     * These helpers read the stored status, so they answer even when the service is not running; a
     * load cancelled before it finished leaves LOADING stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    	}
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
        }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
	
	/**
	 * A max age of 0 disables the age check, so a playlist loaded through this intent is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
	    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606845542_d9ebc68cf2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	    }
	
	private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The current status name tells receivers which failure occurred; filename and id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
	    final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);    
            }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcastManager.sendBroadcast(intent);
        }

	private void broadcastLoaded(String filename, Playlist playlist) {
	    if (playlist != null) {
    	    final Intent intent = new Intent();
    	    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    // Set before sending so a receiver calling getCurrentPlaylist sees the playlist named
    	    // in the broadcast.
    	    currentPlaylist = playlist;
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcastManager.sendBroadcast(intent);
	        }
        }
	
	private void broadcastNotLoaded(String filename) {
	    final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why no playlist came
	    // back.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
        }
	
	private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, so later expand
            // or save requests work on it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
	        }
        }
    	}
