/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist or savePlaylist, or builds an expanded playlist from string-array
 * resources. Meanwhile onStartCommand intercepts ACTION_CANCEL on the main thread and flags the
 * running store or expander. The result is kept in the static currentPlaylist, which EXPAND and
 * SAVE take as their input, so a LOAD or setCurrentPlaylist must come first. Every state change
 * goes through setStatus, which also persists it to shared preferences so the static helpers can
 * report progress from any context.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606846213_27d228fd60_PlaylistManager extends IntentService {

    // Prefixes of the action, broadcast and extra names

    private static final String ACTION_PROTO_PREFIX = "com.quarevio.ali.Audioplayer_1606846213_27d228fd60.PlaylistManager.";

    private static final String EXTRA_PROTO_PREFIX =  "com.quarevio.ali.PlaylistManager.";

    /**
     * Broadcast names extend the action prefix, e.g.
     * "com.quarevio.ali.Audioplayer_1606846213_27d228fd60.PlaylistManager.broadcast.ERROR".
     * Extras use the shorter EXTRA_PROTO_PREFIX, so senders and receivers must go through these
     * constants.
     */
    private static final String BROADCAST_PROTO_PREFIX = ACTION_PROTO_PREFIX + "broadcast.";

    // Broadcasts given to the Playlist Manager as inputs

    public static final String ACTION_LOAD = ACTION_PROTO_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PROTO_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PROTO_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PROTO_PREFIX + "action.CANCEL";

    // Broadcasts returned by the Playlist Manager

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PROTO_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PROTO_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PROTO_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PROTO_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PROTO_PREFIX + "ERROR";

    // Parameters to pass to the Playlist Manager

    static final String EXTRA_FILENAME =  EXTRA_PROTO_PREFIX + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =  EXTRA_PROTO_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =  EXTRA_PROTO_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =  EXTRA_PROTO_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PROTO_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PROTO_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PROTO_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PROTO_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Return parameters

    public static final String EXTRA_STATUS = EXTRA_PROTO_PREFIX + "extra.STATUS";

    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile. It is
     * also the EXTRA_STATUS value sent with error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Task used by ACTION_LOAD and ACTION_SAVE
    private volatile Playlist.PlaylistStore playlistStore;

    // Task used by ACTION_EXPAND
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by ACTION_CANCEL on the main thread and checked by the worker thread; nothing in this
     * class sets it back to false, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and carries a loaded playlist into a later
     * EXPAND or SAVE request, even one handled after the service has stopped.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its single worker thread, on which onHandleIntent handles
     * queued intents one at a time.
     */
    public Audioplayer_1606846213_27d228fd60_PlaylistManager() {
        super(Audioplayer_1606846213_27d228fd60_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast helper runs; onHandleIntent is only called after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so a write in progress can finish; a load is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                // Request cancellation
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Request cancellation
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Request cancellation
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Request cancellation
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any pending or running store or
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0, which turns the staleness check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; for null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel flag, whether from the service, the store or the expander, discards a
                // loaded playlist and reports CANCELLED_LOADING as an error.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published to the static before broadcasting, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell an old file from a missing one.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; without one
                // it fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // Callers must supply all four string-array ids; the default of 0 names no
                // resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is off for an empty filename; a null filename keeps the
                // flag and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before expansion starts skips the work and reports
                // CANCELLED_EXPANDING with the source id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the long addTracks call so onStartCommand or
                        // onDestroy can cancel it mid-run; it is built with the source id and
                        // title.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carry the source playlist's properties over to the expanded one
                            playlistExpander.subtitle = sourcePlaylist.subtitle;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.imageName = sourcePlaylist.imageName;
                            playlistExpander.category = sourcePlaylist.category;
                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during addTracks or build wins over a built playlist, which is then
                // dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the source playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent messageIntent = new Intent();
                    if (playlist != null) {
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    // The save runs on this same worker thread after the EXPANDED broadcast, moves
                    // status to SAVING and then SAVED, and sends its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Loads a playlist on a background thread.
     * @param filename the name of the file to load it from
     * @param maxAgeMillisecs the maximum age of the playlist (anything older is reported as stale).
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Stays null on every path but the fresh one; the caller reads status to learn why.
        Playlist loadedPlaylist = null;
        // Kept in the field so a cancel on the main thread can set this store's state while load
        // runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageOfPlaylist = now - playlistStore.timestamp;
                    // Example: now 100000, timestamp 40000, max 50000 gives age 60000 > 50000, so
                    // STALE and null is returned. A negative age (timestamp in the future) also
                    // counts as stale, and a max of 0 or less disables the check.
                    boolean isStale =
                            maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs);
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves a playlist on a background thread.
     * @param playlist the playlist to save
     * @param filename the name of the file to save it to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a missing playlist or filename with ERROR_SAVING and an error broadcast before
        // any store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While SAVING, onDestroy does not cancel this store, so the write is not interrupted; the
        // new store also replaces any earlier one in the field.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) {
            return;
        }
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

    private void setStatus(final PlaylistStatus value) {
        status = value;
        // Each change is persisted under the key STATUS so other components can read it through
        // readStatus.
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(final String prefName, final PlaylistStatus value) {
        // The file name is the action prefix without its trailing dot, and readStatus must open
        // the same name. commit writes synchronously, so the value is stored before setStatus
        // returns.
        SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PROTO_PREFIX.substring(0, ACTION_PROTO_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(prefName, value.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(ACTION_PROTO_PREFIX.substring(0, ACTION_PROTO_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string is an enum name written by saveStatusPref, so valueOf maps it
            // back; with no key yet, UNKNOWN is returned.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not a live field, so they work without a service
     * instance; after a task ends they see its final state, such as SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit intent addressed to this service; a max age of 0 accepts a playlist of any
        // age.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1606846213_27d228fd60_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Error broadcasts carry the current status name, so receivers learn the cause from
     * EXTRA_STATUS; the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * This prefix underlies every action and broadcast name and the preferences file name.
     */
    public static String getActionPrefix() {
        return ACTION_PROTO_PREFIX;
    }

}
