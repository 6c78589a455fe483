/*
 * Background service that loads, expands and saves one playlist held in a static field, and
 * reports each outcome through local broadcasts. Requests arrive as intents with a load, expand,
 * save or cancel action, and onHandleIntent runs them one at a time on the IntentService worker
 * thread. Cancel is also caught in onStartCommand on the main thread, so it can flag work that is
 * already running. Load reads a PlaylistStore from a file and keeps it only if it is fresh enough;
 * expand builds a new playlist from four string-array resources on top of the loaded one and can
 * then save it; save writes the current playlist. Each status change is also written to shared
 * preferences, and the static query helpers read it there, so other components can check progress
 * without reaching the service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606844084_1fccfb5a47_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share this prefix, which getActionPrefix exposes; extras use the
     * shorter prefix below, so senders and receivers must use these exact constants.
     */
    private static final String action_prefix = "com.quarevio.ali.Audioplayer_1606844084_1fccfb5a47.PlaylistManager.";
    private static final String action_save = action_prefix + "action.SAVE";
    private static final String action_load = action_prefix + "action.LOAD";
    private static final String action_expand = action_prefix + "action.EXPAND";
    private static final String action_cancel = action_prefix + "action.CANCEL";

    /**
     * Only the not-loaded and error broadcasts carry the status name under extra_status; saved,
     * loaded and expanded carry just a filename and/or playlist id.
     */
    private static final String broadcast_plist_saved = action_prefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcast_plist_loaded = action_prefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcast_plist_not_loaded = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_plist_expanded = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_error = action_prefix + "broadcast.ERROR";


    private static final String extra_prefix = "com.quarevio.ali.PlaylistManager.";
    private static final String extra_filename = extra_prefix + "extra.FILENAME";
    private static final String extra_max_age_millisecs = extra_prefix + "extra.MAX_AGE_MILLISECS";
    private static final String extra_files_res_id = extra_prefix + "extra.FILES_RES_ID";
    private static final String extra_titles_res_id = extra_prefix + "extra.TITLES_RES_ID";
    private static final String extra_descriptions_res_id = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String extra_track_types_res_id = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    private static final String extra_playlist_id = extra_prefix + "extra.PLAYLIST_ID";
    private static final String extra_save_after_expanding = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String extra_status = extra_prefix + "extra.STATUS";

    /**
     * A single key holds the status and every setStatus overwrites it, so readers see only the
     * latest state.
     */
    private static final String shared_preferences_filename = "com.quarevio.ali.Audioplayer_1606844084_1fccfb5a47.PlaylistManager";
    private static final String shared_preferences_status_key = "STATUS";

    private static final String broadcast_category = Intent.CATEGORY_DEFAULT;

    /**
     * Static, so it outlives each service instance within the process and is shared with
     * getCurrentPlaylist callers; load and expand replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
     * which writes these, runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only a cancel intent sets this, and nothing resets it, so once set, every later load in this
     * instance, and every later expand with a loaded playlist, reports cancellation.
     */
    private volatile boolean cancelled;


	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audioplayer_1606844084_1fccfb5a47_PlaylistManager() {
		super("Audioplayer_1606844084_1fccfb5a47_PlaylistManager");
	}


    /**
     * Replaces the shared playlist that the expand and save intents read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606844084_1fccfb5a47_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        // null if no playlist has been loaded
        return currentPlaylist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and intents are handled only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // cancel loading or expanding; a save in progress is not interrupted
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isLoading() ||  loader.isSaving()) loader.state = PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so it is the one place a cancel
     * can reach a load or expand that onHandleIntent is already running; the cancel intent is
     * still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistStore.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_filename);
                // createLoadIntent passes 0 here, so its loads skip the age check; the one-day
                // default applies only to intents built without this extra.
                long maxAgeMilliSecs = intent.getLongExtra(extra_max_age_millisecs, 1 * 24 * 60 * 60 * 1000); // by default, only reload after 1 day

                // With a null filename, the error broadcast carries no filename extra, because
                // broadcastError skips a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // loading or expanding was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist left status at STALE, NOT_FOUND or
                // ERROR_LOADING, and the not-loaded broadcast carries that status name.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_plist_loaded);
                        broadcast.addCategory(broadcast_category);
                        currentPlaylist = playlist; // stored statically
                        broadcast.putExtra(extra_filename, filename);
                        broadcast.putExtra(extra_playlist_id, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_plist_not_loaded);
                    broadcast.addCategory(broadcast_category);
                    broadcast.putExtra(extra_status, status.name());
                    broadcast.putExtra(extra_filename, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Reads the static field once, so setCurrentPlaylist cannot swap it mid-build;
                // with no loaded playlist the expand ends in ERROR_EXPANDING with neither filename
                // nor id in the broadcast.
                Playlist loadedPlaylist = currentPlaylist;

                if(loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(extra_files_res_id, 0);
                    int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
                    int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
                    int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);

                    // A save after expanding is honored only for a filename other than ""; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    String filename = intent.getStringExtra(extra_filename);
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(extra_save_after_expanding, false);
                    }

                    // expansion was cancelled before it started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources(); // cache resources
                            if (res != null) {
                                // Each request gets a new expander built from the loaded
                                // playlist's id and title, stored in the field so onStartCommand
                                // and onDestroy can cancel it while addTracks and build run.
                                expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    // copy the arrays first ...
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.folder = loadedPlaylist.folder;
                                    expander.description = loadedPlaylist.description;
                                    expander.subtitle = loadedPlaylist.subtitle;
                                    expander.trackType = loadedPlaylist.trackType;
                                    // then build the playlist ...
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }


                    // the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) { // only set state to expanded if it's complete
                            setStatus(PlaylistStatus.EXPANDED);

                            // The hook gets loadedPlaylist, not the expanded one, and runs before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(loadedPlaylist);

                            // deliver the expanded playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_plist_expanded);
                                broadcast.addCategory(broadcast_category);
                                currentPlaylist = playlist; // stored statically
                                broadcast.putExtra(extra_playlist_id, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // save the expanded file if it's been requested
                            if (saveAfterExpanding) {
                                // The save moves status on to SAVING and then SAVED or
                                // ERROR_SAVING, so after a requested save the persisted status no
                                // longer reads EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                // Saves whatever currentPlaylist holds right now, loaded or expanded; a null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(extra_filename);
                savePlaylist(playlist, filename);
            } else if (action_cancel.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when status reaches FRESH; otherwise null, with status STALE,
     * NOT_FOUND, ERROR_LOADING, or left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // The reference time is taken before the load, so time spent reading the file does
                // not count toward the age.
                final long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastLoadedMilliSecs = loader.timestamp;
                    long elapsedSinceLastLoaded = current - lastLoadedMilliSecs;
                    // Example: with a max age of 86,400,000 and a timestamp 2 hours old, elapsed
                    // is 7,200,000 and the result is FRESH; at 25 hours, 90,000,000, it is STALE.
                    // A negative elapsed, from a future timestamp, is STALE too, unless max age is
                    // 0 or less, which accepts any age.
                    if (maxAgeMilliSecs <= 0 || (elapsedSinceLastLoaded >= 0 && elapsedSinceLastLoaded <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Each save builds a new store from the playlist and puts it in the loader field, so a cancel
     * during the save reaches this store, while onDestroy leaves it running because status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed on the expand path, which arrives here with status EXPANDED; onDestroy relies on
        // SAVING to leave the save alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistStore(playlist);

        if (loader == null) {
            return;
        } else {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Called only from the worker thread, so the blocking commit in persistStatus does not hold up
     * the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(shared_preferences_status_key, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(shared_preferences_filename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // persist the status
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Works from any component with a context. It returns UNKNOWN when nothing was ever stored;
     * otherwise it returns the last setStatus value, even after the service has stopped, since the
     * key is never removed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(shared_preferences_filename, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(shared_preferences_status_key)) {
           status = PlaylistStatus.valueOf(prefs.getString(shared_preferences_status_key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; passing it to startService queues a load.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent manager_intent = new Intent(action_load, null, ctx, Audioplayer_1606844084_1fccfb5a47_PlaylistManager.class);
        manager_intent.putExtra(extra_filename, filename);
        // The long literal matters: getLongExtra returns its default for a value stored as an int.
        manager_intent.putExtra(extra_max_age_millisecs, 0l); // a max age of 0 disables the staleness check
        return manager_intent;
    }


    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_plist_saved);
        broadcast.addCategory(broadcast_category);
        broadcast.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status field at send time, so each caller runs setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_error);
        broadcast.addCategory(broadcast_category);
        broadcast.putExtra(extra_status, status.name());
        if (filename != null) {
            broadcast.putExtra(extra_filename, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(extra_playlist_id, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return action_prefix;
    }
}
