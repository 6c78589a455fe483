/*
 * Runs playlist loading, expansion and saving as queued background jobs, picked by the intent
 * action, and reports each outcome by local broadcast. Each step records a PlaylistStatus in a
 * field and in SharedPreferences, so other components can poll it through the static readers. A
 * static current playlist is shared across instances: expand and save read it, and successful load
 * or expand broadcasts replace it. Cancel intents arrive on the main thread through onStartCommand
 * and set volatile flags that the worker checks once load or expand returns. Expanding needs a
 * current playlist, from an earlier load or setCurrentPlaylist.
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
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, while
 * lifecycle callbacks such as onStartCommand run on the main thread.
 */
public class Audioplayer_1606844300_a1a4e82951_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.quarevio.ali.Audioplayer_1606844300_a1a4e82951.PlaylistManager.";
    private static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    private static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    private static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    /**
     * Broadcast actions reuse the action prefix, so receivers filter on these full strings.
     */
    private static final String BROADCAST_PREFIX = (ACTION_PREFIX + "broadcast.");
    private static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    private static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
    /**
     * Preferences file that holds only the status, under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.quarevio.ali.Audioplayer_1606844300_a1a4e82951.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Extras use their own prefix, shared by request intents and result broadcasts.
     */
    private static final String PLAYLIST_EXTRAS_PREFIX = "com.quarevio.ali.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = (PLAYLIST_EXTRAS_PREFIX + "FILENAME");
    private static final String EXTRA_MAX_AGE_MILLISECS = (PLAYLIST_EXTRAS_PREFIX + "MAX_AGE_MILLISECS");
    private static final String EXTRA_FILES_RES_ID = (PLAYLIST_EXTRAS_PREFIX + "FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = (PLAYLIST_EXTRAS_PREFIX + "TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (PLAYLIST_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (PLAYLIST_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID");
    private static final String EXTRA_PLAYLIST_ID = (PLAYLIST_EXTRAS_PREFIX + "PLAYLIST_ID");
    private static final String EXTRA_STATUS = (PLAYLIST_EXTRAS_PREFIX + "STATUS");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (PLAYLIST_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING");
    private LocalBroadcastManager broadcaster;
    /**
     * Set by setCurrentPlaylist and by successful load or expand broadcasts; read by expand and
     * save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; once set it stays
     * set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the running expand so cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Mirrors the last persisted status; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save, so cancel and onDestroy act on the latest one.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    public Audioplayer_1606844300_a1a4e82951_PlaylistManager() {
        super("Audioplayer_1606844300_a1a4e82951_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted value is untouched until the first
        // setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so broadcasts depend on onCreate having run.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the store cancelled only when it is busy loading or saving and the status is not
        // SAVING. With status SAVING, a null store or an idle store, nothing changes.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isLoading() && !this.playlistStore.isSaving()))) {
            this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // Only a builder still pending or running is cancelled.
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they reach a task that is already running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any store or builder still
            // busy.
            stopSelf();
        }
        // The cancel intent still goes to the superclass queue, but onHandleIntent has no branch
        // for it, so it has no further effect there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms (24 hours) is stale;
                // createLoadIntent passes 0 instead, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and no load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // a loaded result.
                    if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        // loadPlaylist has already set the status (STALE, NOT_FOUND or
                        // ERROR_LOADING), and it is sent in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so the rest of this branch works on one playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id must name a string array resource, as expandPlaylist passes them
                // straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is rejected here; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                // A cancel seen before expansion starts skips the work entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, while the broadcast carries the
                    // expanded one and makes it current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpand) {
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return null;
        }
        try {
            // Time is read before loading, so the load's own duration does not add to the age.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if (this.playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns without setting a status, so it stays LOADING.
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                return null;
            }
            // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000,
            // so the playlist is STALE. A timestamp in the future gives a negative age, also
            // STALE.
            long cachedTime = this.playlistStore.timestamp;
            long age = now - cachedTime;
            // A non-positive max age accepts a cached playlist of any age.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is stored before AudioService is told, so a status read during that callback
            // already sees it.
            Playlist loadedPlaylist = this.playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The expand path reaches here without SAVING set, so it is set again here.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it, though onDestroy leaves it alone while status
        // is SAVING.
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources res = getResources();
        if (res == null) {
            return null;
        }
        // Kept in the field so a cancel can stop it mid-build. The new playlist keeps the source
        // id and title and copies artist, image, album and description.
        this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (this.playlistBuilder == null) {
            return null;
        }
        String[] filesArray = res.getStringArray(filesResId);
        String[] titlesArray = res.getStringArray(titlesResId);
        String[] descriptionsArray = res.getStringArray(descriptionsResId);
        String[] trackTypesArray = res.getStringArray(trackTypesResId);
        this.playlistBuilder.artist = playlist.artist;
        this.playlistBuilder.imageUrl = playlist.imageUrl;
        this.playlistBuilder.album = playlist.album;
        this.playlistBuilder.description = playlist.description;
        // The four arrays are passed in order: files, titles, descriptions, track types.
        return this.playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
    }

    private void setStatus(PlaylistStatus status) {
        // Field and preferences are updated together so in-process readers and readStatus agree.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null || (editor = sp.edit()) == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the status is on disk before the
        // next step or broadcast.
        editor.commit();
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key gives UNKNOWN. The stored string must be a constant name, which
        // persistStatus ensures by writing name(); otherwise valueOf throws
        // IllegalArgumentException.
        return (sp == null || !sp.contains(KEY_STATUS)) ? status : PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand job is in progress by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expand job is in progress by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFile) {
        // Max age 0 makes loadPlaylist accept a cached playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606844300_a1a4e82951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(notifyIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are told.
            currentPlaylist = playlist;
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(notifyIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    /**
     * Lets other classes build strings that match this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
