/*
 * IntentService that fetches one URL per request on its single worker thread, checking the
 * response code and content type before it streams the body. Cancels are noted on the main thread
 * into a concurrent set, and the worker checks that set before connecting and after each read. Any
 * failure deletes the partial file and broadcasts ERROR with a formatted message.
 */
package com.quarevio.ali;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL an intent to EXTRA_TO_PATH, through a partial file beside it, and tells
 * AudioCacheService how it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras back. A CANCEL for a URL stops its download at once.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.quarevio.ali.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.quarevio.ali.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.quarevio.ali.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quarevio.ali.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.quarevio.ali.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.quarevio.ali.extra.TOTAL_BYTES";

    /**
     * Written from the main thread and read by the worker, hence the concurrent backing map. A URL
     * is removed once the worker acts on it.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the cancel is recorded while
        // an earlier download is still running, not after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent still reaches the worker queue, but onStartCommand has already done its
        // work, so it is dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File partial = new File(AudioCacheMap.partialPath(target.getPath()));
        Bundle extras = intent.getExtras();
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is made, and no DOWNLOADING is sent.
        if (cancelled.remove(url)) {
            broadcast("CANCELLED", extras);
            return;
        }
        broadcast("DOWNLOADING", extras);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A missing type or list skips the check. Each entry is tested as a prefix of the
            // lowercased type, so an entry of text/ rejects text/html; charset=utf-8.
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException(type);
                    }
                }
            }
            long total = connection.getContentLength();
            long done = 0;
            // Starting 250,000,000 ns (a quarter second) back makes the first chunk report at
            // once; later reports come at least that far apart.
            long lastReport = System.nanoTime() - 250000000L;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // Checked only after a read returns data, so a cancel that comes after the
                    // last chunk is not seen and the download completes.
                    if (cancelled.remove(url)) {
                        // Closed before the delete so the partial file is no longer held open; the
                        // automatic close that follows has nothing left to do.
                        out.close();
                        partial.delete();
                        broadcast("CANCELLED", extras);
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (System.nanoTime() - lastReport >= 250000000L) {
                        lastReport = System.nanoTime();
                        broadcastProgress(extras, done, total);
                    }
                }
            }
            // A final report always follows the loop. With an unknown length (-1) the total
            // becomes the bytes received, so a 5000-byte body ends at 5000 of 5000.
            broadcastProgress(extras, done, total < 0 ? done : total);
            target.delete();
            if (!partial.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast("DOWNLOADED", extras);
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException too means any failure inside the try, not only I/O,
            // removes the partial file and sends ERROR.
            partial.delete();
            Intent error = new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                getString(R.string.download_error, url, e.getMessage()));
            broadcast("ERROR", error.putExtras(extras).getExtras());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Bundle extras, long done, long total) {
        Bundle progress = new Bundle(extras);
        progress.putLong(EXTRA_PROGRESS_BYTES, done);
        progress.putLong(EXTRA_TOTAL_BYTES, total);
        broadcast("PROGRESS", progress);
    }

    private void broadcast(String what, Bundle extras) {
        AudioCacheSaver.broadcast(this, BROADCAST + what, extras);
    }
}
