/*
 * Handles SET_DOWNLOADED requests in the foreground. It takes the cache registered under the given
 * file name, or else reads that file into a fresh cache, and marks the key as downloaded and
 * pinned at the given path. It then writes the whole cache back to the file and sends a local
 * broadcast with the request's extras.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) in the cache file it was started for
 * (EXTRA_AUDIO_CACHE_FILENAME), which is not the live one; broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.quarevio.ali.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents end without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findRegisteredCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts empty.
                }
            }
            cache.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            // Pinning keeps trim from evicting the finished download when later entries fill the
            // cache.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is rewritten only after all three updates; an exception while reading skips
            // this and leaves the file unchanged.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
        } catch (IOException e) {
            // Any IOException, including a malformed line in the file, ends as ERROR.
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.quarevio.ali.AudioCacheUpdater.broadcast." + result, intent.getExtras());
    }
}
