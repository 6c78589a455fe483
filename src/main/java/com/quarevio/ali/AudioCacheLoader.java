/*
 * Loads a saved cache file off the main thread and registers it only when every line parses. The
 * outcome is broadcast locally with the request's extras, so the sender can tell which reply is
 * its own.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file EXTRA_FILENAME into a new cache and registers it under that name;
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            cache.readFrom(in);
            // Skipped when readFrom throws, so a half-read cache is never registered.
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            // This clause comes before the IOException one because FileNotFoundException is its
            // subclass, so a missing file is reported apart from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.quarevio.ali.AudioCacheLoader.broadcast." + result, intent.getExtras());
    }
}
