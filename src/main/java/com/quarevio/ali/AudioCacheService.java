/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URL, persists it through separate
 * loader, saver and updater services, and runs downloads through FileDownloader. Requests arrive
 * as start intents or as direct calls through the local binder. Each helper service reports back
 * by local broadcast to one of four inner receivers, which update item status, the pendingKeys set
 * and the activeDownloads counter; the foreground notification stops and pending changes are saved
 * once the counter reaches zero. The static cacheRegistry shares maps by cache file name, while
 * savingFile and loadingFile hold the name of the save or load in flight so repeat requests for it
 * are dropped. Every status change stamps lastChangeTime and every matched save stamps
 * lastSaveTime, and comparing the two decides whether anything is unsaved.
 */
package com.quarevio.ali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages audio cache.
 */
// {{{ class AudioCacheService
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Creates the notification channel, gives the service a usable map, and registers the four
     * local receivers; each receiver is created only while its field is null, so running this
     * again on the same instance does not register a second copy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver or listener fires, since every broadcast this service
        // sends goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up notification channel for Oreo (Android 8.0)
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions the builder's "audio_cache" channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same id is passed to the builder in getNotificationBuilder, and the two must
            // match for download notifications to post on API 26 and later.
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, no lights, vibration or badge, and secret lockscreen visibility keep
            // the long-running progress notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced here only when it is null or is
        // the shared EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            int size = getDefaultCacheSize();
            cache = new AudioCacheMap(size, deleteListener);
        }

        // Attaching the listener is what makes every status change stamp lastChangeTime and send
        // STATUS_CHANGE; the field initializer cannot do it because cacheStatusListener is
        // declared after cache.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Listens for the five outcomes FileDownloader broadcasts for each download.
            IntentFilter downloaderFilter = new IntentFilter("com.quarevio.ali.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.quarevio.ali.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.quarevio.ali.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.quarevio.ali.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.quarevio.ali.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.quarevio.ali.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.quarevio.ali.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.quarevio.ali.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFile means no save is in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.quarevio.ali.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.quarevio.ali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.quarevio.ali.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.quarevio.ali.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // An empty loadingFile means no load is in flight.
                loadingFile = "";
            }
        }

        // The updater writes finished downloads into cache files other than the current one, and
        // this receiver handles its replies.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.quarevio.ali.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.quarevio.ali.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.quarevio.ali.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; every branch returns START_NOT_STICKY, so the system does
     * not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up, for example so clients can bind to it; no work is
        // done.
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty or missing name falls back to currentFile, e.g. SAVE_CACHE with no extra
            // while currentFile is "a.cache" saves "a.cache"; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                && currentFile != null && currentFile.length() > 0) {

                filename = currentFile;
            }

            // With ONLY_IF_CHANGED false the save always runs; with true it runs only when
            // lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean hasChanged = !onlyIfChanged || hasUnsavedChanges();

            if (hasChanged) {
                saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving; startLoader then drops an empty name or one whose load
            // is already running.
            if ((filename == null || filename.length() == 0)
                && currentFile != null && currentFile.length() > 0) {

                filename = currentFile;
            }

            startLoader(filename);
            return START_NOT_STICKY;
        }

        // SET_ITEM needs no work here beyond having the service started.
        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            // Missing booleans default to false and a missing PendingIntent arrives as null;
            // enqueueDownload handles both.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DELETE)) {
            // The boolean result of deleteCached is not reported back to the sender.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Unregisters receivers, saves unsaved changes, then detaches listeners and drops the map; the
     * save is started after the saver receiver is gone, so this instance never sees its SAVED
     * reply.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile also keeps saveIfChanged below from being blocked by an earlier
            // save of the same name that is still running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFile before starting the saver, so it stays
        // reachable through findRegisteredCache after cache is nulled below.
        saveIfChanged();

        if (cache != null) {
            // A map that lives on in the registry must not call back into a destroyed service, so
            // both listeners are cleared.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through the binder and call its public methods, such as
        // enqueueDownload and setCurrentFile, directly.
        LocalBinder<AudioCacheService> binder = new LocalBinder<AudioCacheService>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Number of downloads holding the foreground notification; raised by each
     * startForegroundNotification and lowered, never below 0, when a counted download finishes, is
     * cancelled or fails.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every download calls startForeground with the same notification id, so one notification
     * stays up while the counter tracks how many downloads share it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the cache file the in-memory map belongs to; empty until switchCache sets it.
     */
    private String currentFile = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and startLoader clears it when started directly.
     */
    private String queuedLoadFile = "";
    /**
     * Name being loaded, used both to drop duplicate loads and to match loader broadcasts.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Both are wall-clock milliseconds; hasUnsavedChanges compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs with a download started or reported DOWNLOADING; reset to null whenever it empties, so
     * every reader checks for null first.
     */
    private Set<String> pendingKeys;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener that cacheStatusListener forwards each status change to when
     * non-null.
     */
    private AudioCacheCallbacks.StatusListener statusListener;

    /**
     * Saves under currentFile only when a change is newer than the last save; startSaver ignores
     * an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves unconditionally, whether or not anything changed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Drops an empty name, a null map, and a name whose save is already running; registering the
     * map first lets it be found by name through findRegisteredCache.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFile)) {
            return;
        }

        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);

        saver.putExtra(EXTRA_FILENAME, filename);
        // Set before starting the saver so a second request for the same name is dropped until
        // SAVED, CANCELLED or ERROR clears it.
        savingFile = filename;
        // ContextCompat uses startForegroundService from API 26 and plain startService below it.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * The loader's reply arrives at AudioCacheLoaderReceiver, which adopts the loaded map only if
     * the name still equals currentFile.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, filename);
        // Marks the load as running so AudioCacheLoaderReceiver can match its CANCELLED,
        // FILE_NOT_FOUND and ERROR replies.
        loadingFile = filename;
        startService(loader);

        // Starting the queued name here fulfils the queue, so it is cleared and not started again
        // when the next save ends.
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    /**
     * Stores a "notfound_" plus file name flag in the private "AudioCacheService" preferences;
     * mergeAndDelete reads it to skip files already merged or missing, and no code in this class
     * clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Asks the loader to read another cache file with the merge flag set; its LOADED reply merges
     * that file's map into the current one and deletes the file. Skipped for an empty name, a
     * flagged name, or the current file, which would merge the map with itself.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() == 0) {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (notFound || filename.equals(currentFile)) {
            return;
        }

        // The loader's broadcasts carry EXTRA_MERGE_AND_DELETE, which is how
        // AudioCacheLoaderReceiver tells a merge from a normal load.
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, filename);
        loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loader);	// no need to lock loadingFile
    }

    /**
     * Returns the map registered under the name, or null for an empty name, an unknown name or a
     * registry not yet created.
     */
    public static AudioCacheMap findRegisteredCache(String filename) {
        if (filename == null || filename.length() == 0 || cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(filename);
    }

    /**
     * Creates the registry on first use; a non-null map replaces any earlier entry for the name,
     * and a null map removes the entry, since ConcurrentHashMap cannot store null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Static, so registered maps outlive any single service instance; keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * With no map registered for the name, creates an empty one, registers it and starts loading
     * the file into it; otherwise adopts the registered map and reattaches this service's
     * listeners. currentFile becomes the name in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap existing = findRegisteredCache(filename);

        if (existing == null) {
            int size = getDefaultCacheSize();
            cache = new AudioCacheMap(size, deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            // When LOADED for this name arrives, switchCache runs again, finds the map registered
            // here and keeps it.
            startLoader(filename);
        }
        else {
            existing.deleteListener = deleteListener;
            existing.statusListener = cacheStatusListener;

            // With merge true the entries of the map in use are folded into the registered one;
            // mergeFrom is skipped when both are the same object.
            if (merge && cache != null && existing != cache) {
                existing.mergeFrom(cache);
            }

            cache = existing;
        }

        currentFile = filename;
    }

    /**
     * A repeat of the current name does nothing. With no current name, the unnamed map is merged
     * into the new file's map; otherwise the old map is registered and saved under its old name
     * and the new file is switched to without merging. Example: "" to "a" calls switchCache("a",
     * true); "a" to "b" saves "a", then calls switchCache("b", false).
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() == 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            else if (currentFile == null || currentFile.length() <= 0) {
                switchCache(filename, true);
                return;
            }

            // Registering before saving keeps the old map reachable by name once cache points to
            // the new one.
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }

        switchCache(filename, false);
    }

    /**
     * Equal times count as saved, e.g. change at 1000 and save at 1500 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily because pendingKeys is nulled whenever it empties.
     */
    private void markPending(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<String>();
        }

        pendingKeys.add(key);
    }

    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Downloads without overwrite, autoplay or a callback intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Built lazily on the "audio_cache" channel; ongoing and alert-once, so progress updates
     * replace the text silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending or already cached with its file on disk, and
     * false for a missing map, an empty URL or no network; otherwise starts FileDownloader into a
     * temp path and marks the URL pending. The pending check runs first, so a repeat request
     * returns true even when the map is null.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(url)) {
            return true;
        }

        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        // With overwrite false, an entry whose file has vanished from disk falls through and is
        // downloaded again.
        if (!overwrite && cache.isCached(url)) {
            String filepath = cache.getFilePath(url);
            File file = new File(filepath);

            if (file.exists()) {
                // Setting READY also runs cacheStatusListener, which stamps lastChangeTime and
                // sends STATUS_CHANGE.
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, filepath);
                return true;
            }
        }

        // Checked only after the cache lookup, so items already on disk are returned without a
        // network connection.
        if (!NetworkUtil.isConnected()) {
            return false;
        }

        // Raises the counter by one; the receivers lower it again when this download finishes, is
        // cancelled or fails.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setStatus(url, CacheItem.Status.QUEUED);

        // Creates the cache directory when missing; when it already exists, mkdirs does nothing.
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        // The entry's path points at the temp path before the download starts, and that same path
        // is sent as EXTRA_TO_PATH.
        String temp = cache.createTempPath(url);
        cache.setFilePath(url, temp);

        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra(EXTRA_FROM_URI, url);
        download.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
        download.putExtra("com.quarevio.ali.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the cache file current now, so replies arriving after a file
        // switch can be routed to the map they belong to.
        download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        long timestamp = System.currentTimeMillis();
        download.putExtra(EXTRA_TIMESTAMP, timestamp);

        if (intent != null) {
            download.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
        }

        // The downloader always gets false; the overwrite argument only decides whether the cache
        // check above is skipped.
        download.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        download.putStringArrayListExtra("com.quarevio.ali.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(download);
        markPending(url);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; status and counters change later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(url);

        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        Intent cancel = new Intent("com.quarevio.ali.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        cancel.putExtra(EXTRA_FROM_URI, url);
        cancel.putExtra(EXTRA_TIMESTAMP, timestamp);
        cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(cancel);
    }

    /**
     * Returns true for any cached URL, even though deletion runs on FileDeleteTask and may fail
     * later; the outcome arrives through the listener. A cached entry whose file is already gone
     * is unpinned and set READY at once, with no DELETED broadcast.
     */
    public final boolean deleteCached(final String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        if (cache.isCached(url)) {
            final String path = cache.getFilePath(url);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        // {{{ onResult

                        @Override
                        public void onResult(boolean deleted) {
                            // On success the entry is unpinned and set READY, and DELETED is sent;
                            // on failure an error with the URL in EXTRA_FILE is sent.
                            if (deleted) {
                                cache.setPinned(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }

                        // }}}
                    });

                    task.execute(path);
                }
                else {
                    cache.setPinned(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    final void broadcastDownloaded(String uri, String path) {
        // {{{ broadcastDownloaded()

        Intent intent = new Intent();
        // Local broadcast to clients carrying the source URL and the final file path.
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    private void broadcastAlreadyInCache(String uri, String filepath) {
        // {{{ broadcastAlreadyInCache()

        Intent intent = new Intent();
        // Sent when a requested URL is already on disk, with the same extras as DOWNLOADED.
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    final void broadcastLoaded(String filename) {
        // {{{ broadcastLoaded()

        Intent intent = new Intent();
        // Tells clients that a cache file's map has been adopted or merged into memory.
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    final void broadcastCancelled(String filename) {
        // {{{ broadcastCancelled()

        Intent intent = new Intent();
        // Shared by cancelled loads and cancelled saves; only the file name tells them apart.
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    final void broadcastDeleted(String uri, String path) {
        // {{{ broadcastDeleted()

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for sources that supply neither.
     */
    final void broadcastError() {
        // {{{ broadcastError()

        String filepath = "";
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, filepath);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    /**
     * Callers pass the item URL as filepath, so EXTRA_FILE here holds a URL.
     */
    final void broadcastErrorMessage(String filepath, String errorMessage) {
        // {{{ broadcastErrorMessage()

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filepath);
        localBroadcastManager.sendBroadcast(intent);

        // }}}
    }

    /**
     * Package-private and set in onCreate; receivers and listeners all send through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Given to every map this service creates or adopts; turns each file removal the map reports
     * into DELETED or an error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // {{{ onDelete

        @Override
        public void onDelete(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }

        // }}}
    };

    /**
     * deleteListener is declared above, so it is already set when this initializer runs;
     * cacheStatusListener below is not, which is why onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each status change stamps lastChangeTime, making hasUnsavedChanges true, sends STATUS_CHANGE
     * with the enum name and the URL in EXTRA_FILE, then forwards to statusListener.
     */
    private AudioCacheCallbacks.StatusListener cacheStatusListener = new AudioCacheCallbacks.StatusListener() {
        // {{{ onStatusChanged()

        @Override
        public void onStatusChanged(final String uri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }

        // }}}
    };

    /**
     * Each accessor falls back to a neutral value, false or an empty string, when no map is
     * present, e.g. after onDestroy.
     */
    public final boolean isCached(String uri) {
        boolean result = false;

        if (cache != null) {
            result = cache.isCached(uri);
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = CacheItem.empty();

        if (cache != null) {
            item = cache.getItem(key);
        }

        return item;
    }

    public final String getCacheDirectory() {
        String path = "";

        if (cache != null) {
            path = cache.getDirectory();
        }

        return path;
    }

    public final String getPartialPath(String uri) {
        String result = "";

        if (cache != null) {
            result = cache.getPartialPath(uri);
        }

        return result;
    }

    public final String getFilePath(String uri) {
        String result = "";

        if (cache != null) {
            result = cache.getFilePath(uri);
        }

        return result;
    }

    /**
     * Each setter does nothing when there is no map.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final boolean hasEntry(String uri) {
        boolean result = false;

        if (cache != null) {
            result = cache.hasEntry(uri);
        }

        return result;
    }

    // {{{ class FileDownloaderReceiver

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * isCurrent is true when the download was tagged with the file now in memory; replies for
         * the current map, or for URLs the map already has, update it. DOWNLOADED replies for
         * other files are also sent to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.quarevio.ali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // A DOWNLOADING reply with an empty URL is dropped silently, unlike other actions,
                // which return early.
                if (uri != null && uri.length() > 0
                    && (isCurrent || cache.hasEntry(uri))) {

                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Marking the URL pending here makes later enqueue requests for it return
                    // early.
                    markPending(uri);

                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, uri);
                    downloading.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.quarevio.ali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isCurrent || cache.hasEntry(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Pinned before the status change, so STATUS_CHANGE listeners already see the
                    // item pinned.
                    cache.setPinned(uri, true);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                                // Ignore this error.
                            }
                        }
                    }

                    // Whether this download was counted in activeDownloads. It must be computed
                    // before the key is removed from pendingKeys, or isPending would return false
                    // and the counter would never go down.
                    boolean counted = isCurrent || isPending(uri);

                    if (pendingKeys != null) {
                        pendingKeys.remove(uri);

                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (counted) {
                        activeDownloads--;

                        // When the last counted download ends, the counter is clamped at 0,
                        // unsaved changes are saved and the notification is removed; e.g. two
                        // enqueues give 2, the first DOWNLOADED gives 1 and the notification
                        // stays, the second gives 0 and stops it.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download tagged with another file, e.g. started under "a" before switching
                // to "b", the updater records the path in "a"; both this branch and the one above
                // run when the current map also has the URL.
                if (!isCurrent) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Record the download in the cache file it was started for
                    if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updater = new Intent("com.quarevio.ali.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras are copied, so the autoplay flag and
                            // PendingIntent travel with the updater request.
                            updater.putExtras(intent.getExtras());
                        }

                        updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updater.putExtra(EXTRA_KEY, uri);
                        updater.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }

                return;
            }

            // Shows the last path segment, split on '/' and else on '\\', e.g.
            // "/data/cache/abc.mp3" shows "abc.mp3"; a null path shows empty text.
            if ("com.quarevio.ali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isCurrent || cache.hasEntry(uri)) {
                    long progress = intent.getLongExtra("com.quarevio.ali.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quarevio.ali.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    int separator = 0;
                    String filetitle = "";

                    if (path != null) {
                        separator = path.lastIndexOf('/');

                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }

                        if (separator >= 0) {
                            filetitle = path.substring(separator + 1);
                        }
                        else {
                            filetitle = path;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(filetitle)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Same id as startForeground, so this replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.quarevio.ali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isCurrent || cache.hasEntry(uri)) {
                    // Status is always set; the counter drops only for current or pending
                    // downloads, as in DOWNLOADED.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(uri);

                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.quarevio.ali.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // The message is sent with the URL in EXTRA_FILE; without a message the bare
                // broadcastError is used.
                if (isCurrent || cache.hasEntry(uri)) {
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        errorIntent.putExtra(EXTRA_FILE, uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(uri)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(uri);

                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // }}}
    // {{{ class AudioCacheLoaderReceiver

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED handles both merge loads and normal loads; CANCELLED, FILE_NOT_FOUND and ERROR
         * act only on the name in loadingFile, except that a missing merge file is flagged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quarevio.ali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A merge succeeds only when a map is registered under the loaded name and that
                // name is not current.
                if (merge) {
                    boolean result = false;

                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap newCache = findRegisteredCache(filename);

                        if (newCache != null) {
                            result = true;

                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;

                                // Entries of the map in use are folded into the loaded map, which
                                // then becomes the current map.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }

                                cache = newCache;
                                // Re-registers under currentFile, so the current name now points
                                // at the merged map.
                                registerCache(currentFile, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete outcome is not used.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {

                                    @Override
                                    public void onResult(boolean deleted) {}
                                });

                                deleteTask.execute(path);
                            }

                            // The flag stops mergeAndDelete from loading this name again.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                // The merged file's name is dropped from the registry, since its
                                // entries now live under currentFile.
                                cacheRegistry.remove(filename);
                            }
                        }
                    }

                    // Only a successful merge marks a change and sends LOADED, so the merged map
                    // is written out by the next saveIfChanged.
                    if (result) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                    return;
                }

                // A normal load is used only if its name is still current; a load for a file
                // switched away from is ignored.
                if (filename.equals(currentFile)) {
                    // Finds the map the loader filled under this name and keeps it; a merge
                    // happens only if cache points at a different map.
                    switchCache(filename, true);

                    if (filename.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }

                    // Stamping a change makes the freshly loaded state count as unsaved.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }

            if ("com.quarevio.ali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.quarevio.ali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge file is flagged so it is not tried again; a missing normal file
                // reports an error if it is the one loading.
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.quarevio.ali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors on merge loads are ignored and the name is not flagged, so a later
                // mergeAndDelete tries the file again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // }}}
    // {{{ class AudioCacheSaverReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes act only when the name equals savingFile, clear it, and then start
         * any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.quarevio.ali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(saved);

                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

                return;
            }

            // A cancelled save leaves lastSaveTime untouched, so the changes still count as
            // unsaved.
            if ("com.quarevio.ali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

                return;
            }

            // A failed save also leaves lastSaveTime untouched.
            if ("com.quarevio.ali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

                return;
            }
        }
    }

    // }}}
    // {{{ class AudioCacheUpdaterReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies for downloads recorded into other cache files; SAVED also fires autoplay
         * and sends DOWNLOADED, while CANCELLED and ERROR only clear the pending entry and the
         * counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quarevio.ali.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                if (autoplay) {
                    PendingIntent pendingIntent =
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException cex) {
                            // Ignore this error.
                        }
                    }
                }

                // Only downloads this instance still tracks as pending lower activeDownloads, so
                // replies for untracked URLs leave the counter alone.
                boolean counted = isPending(uri);

                if (pendingKeys != null) {
                    pendingKeys.remove(uri);

                    if (pendingKeys.isEmpty()) {
                        pendingKeys = null;
                    }
                }

                broadcastDownloaded(uri, path);

                if (counted) {
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Saves the map in memory, not the file the updater wrote to.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.quarevio.ali.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // Same pending and counter handling as SAVED, without autoplay or a broadcast.
                boolean counted = isPending(uri);

                if (pendingKeys != null) {
                    pendingKeys.remove(uri);

                    if (pendingKeys.isEmpty()) {
                        pendingKeys = null;
                    }
                }

                if (counted) {
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.quarevio.ali.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // An updater error clears the pending entry but sends no error broadcast.
                boolean counted = isPending(uri);

                if (pendingKeys != null) {
                    pendingKeys.remove(uri);

                    if (pendingKeys.isEmpty()) {
                        pendingKeys = null;
                    }
                }

                if (counted) {
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }
        }
    }

    // }}}

    public static final String ACTION_START           = "com.quarevio.ali.AudioCache.action.START";
    /**
     * Actions read by onStartCommand; START and SET_ITEM only start the service.
     */
    public static final String ACTION_LOAD_CACHE      = "com.quarevio.ali.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE      = "com.quarevio.ali.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM        = "com.quarevio.ali.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD        = "com.quarevio.ali.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE          = "com.quarevio.ali.AudioCache.action.DELETE";

    /**
     * Local broadcasts this service sends to clients.
     */
    public static final String BROADCAST_SAVED                  = "com.quarevio.ali.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED                 = "com.quarevio.ali.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED              = "com.quarevio.ali.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED                = "com.quarevio.ali.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR                  = "com.quarevio.ali.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED             = "com.quarevio.ali.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING            = "com.quarevio.ali.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE       = "com.quarevio.ali.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE          = "com.quarevio.ali.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Intent extra keys shared with the helper services and clients.
     */
    public static final String EXTRA_OVERWRITE           = "com.quarevio.ali.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED     = "com.quarevio.ali.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY            = "com.quarevio.ali.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT     = "com.quarevio.ali.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FROM_URI            = "com.quarevio.ali.extra.FROM_URI";
    public static final String EXTRA_TO_PATH             = "com.quarevio.ali.extra.TO_PATH";
    public static final String EXTRA_FILENAME            = "com.quarevio.ali.extra.FILENAME";
    /**
     * In status and error broadcasts this key carries an item URL, not a file path.
     */
    public static final String EXTRA_FILE                = "com.quarevio.ali.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE       = "com.quarevio.ali.extra.ERROR_MESSAGE";
    /**
     * Tags download and cancel requests with the cache file that was current when they were sent.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quarevio.ali.extra.AUDIO_CACHE_FILENAME";
    /**
     * Set on merge loads and read back from the loader's replies to tell them from normal loads.
     */
    public static final String EXTRA_MERGE_AND_DELETE    = "com.quarevio.ali.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS              = "com.quarevio.ali.extra.STATUS";
    public static final String EXTRA_KEY                 = "com.quarevio.ali.extra.KEY";
    public static final String EXTRA_PATH                = "com.quarevio.ali.extra.PATH";
    public static final String EXTRA_TIMESTAMP           = "com.quarevio.ali.extra.TIMESTAMP";
}
// }}}
// vim: set ts=4 sw=4 et fdm=marker :
