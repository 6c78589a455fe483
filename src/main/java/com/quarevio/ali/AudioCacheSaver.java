/*
 * Runs in the foreground and writes the live cache registered under the requested name to the
 * app-private file of that name, then broadcasts SAVED or ERROR with the request's extras. Its
 * static helpers also serve the loader and the updater.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under EXTRA_FILENAME to that private file; broadcasts SAVED, or
 * ERROR when no cache is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate because a service started with startForegroundService has to call
        // startForeground soon after it starts.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
    }

    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.saving_audio_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    static void broadcast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // All of an intent's categories must appear in a filter, so only receivers whose filter
        // adds CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findRegisteredCache(filename);
        String result = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier contents; try-with-resources closes the stream
            // even when writeTo throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.quarevio.ali.AudioCacheSaver.broadcast." + result, intent.getExtras());
    }
}
