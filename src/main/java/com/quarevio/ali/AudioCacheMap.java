/*
 * Tracks one CacheItem per URL in an access-ordered map, so every lookup or update moves that URL
 * to the most recently used end. Setters create missing entries on demand and then call trim,
 * which evicts from the least recently used end and deletes the dropped files after releasing the
 * lock. Listeners are read from volatile fields and called without the lock. writeTo saves entries
 * oldest first and readFrom puts them back in that order, so a reloaded cache evicts the same
 * entries first.
 */
package com.quarevio.ali;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by URL, least recently used first. Past its capacity, the least
 * recently used unpinned entries are dropped and their files deleted. It is written to and read
 * from a plain file, one entry a line: URL, path, status, progress, pinned, separated by tabs.
 */
public final class AudioCacheMap {
    /**
     * Called once for each evicted entry that had a non-empty path whose file existed, after the
     * delete was tried; deleted is File.delete's result.
     */
    public interface DeleteListener {
        void onDelete(String url, String path, boolean deleted);
    }

    /** Stands for no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheCallbacks.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument true makes get and put count as use, so iteration starts at the least
     * recently used URL; containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** An entry whose file is in place: downloaded, or READY again with its path. */
    private static boolean isCached(CacheItem item) {
        return item != null && item.path.length() > 0
            && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    public synchronized boolean isCached(String url) {
        return isCached(items.get(url));
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        // An absent URL reports READY, so callers that must tell absent from ready use hasEntry.
        return item == null ? CacheItem.Status.READY : item.status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            // Checked before entry() creates the item, so the first status set for a new URL
            // always counts as a change.
            changed = item == null || item.status != status;
            entry(url).status = status;
        }
        // The listener runs after the lock is released, so a slow listener does not block other
        // callers.
        if (changed) {
            AudioCacheCallbacks.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
        // A new entry can push the size past capacity, but it is the most recent, so older
        // unpinned entries go first.
        trim();
    }

    /**
     * No trim here, so an entry created by this call can leave the size above capacity until the
     * next trimming call.
     */
    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public void setPinned(String url, boolean pinned) {
        synchronized (this) {
            entry(url).pinned = pinned;
        }
        trim();
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.path;
    }

    public void setFilePath(String url, String path) {
        synchronized (this) {
            entry(url).path = path == null ? "" : path;
        }
        trim();
    }

    /** The path that a download of the URL is written to, in the cache's directory. */
    public String createTempPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hashCode prefix keeps same-named files of different URLs apart; a hash of -1
        // gives "ffffffff". No entry is created or changed here.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Where the download of the URL is while it is still partial. */
    public synchronized String getPartialPath(String url) {
        String path = getFilePath(url);
        return path.length() == 0 ? "" : partialPath(path);
    }

    /** The partial file that a download to the path is written to first. */
    static String partialPath(String path) {
        return path + ".part";
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** Adds the other cache's entries that this one lacks or holds no file for. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                // An entry already cached here is kept; any other is replaced by a copy of theirs,
                // and each put moves it to the recent end in their order.
                if (!isCached(items.get(entry.getKey()))) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        trim();
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** Drops the least recently used unpinned entries past the capacity and deletes their files. */
    private void trim() {
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Pinned entries are skipped and can keep the size above capacity: with capacity 2 and
            // A pinned, then B, C, D, the loop drops B and C and keeps A and D.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().pinned) {
                    it.remove();
                    dropped.add(new String[] { entry.getKey(), entry.getValue().path });
                }
            }
        }
        for (String[] entry : dropped) {
            File file = new File(entry[1]);
            // Entries with no path or no file on disk are dropped without a callback.
            if (entry[1].length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry[0], entry[1], deleted);
                }
            }
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        synchronized (this) {
            // Iterating entrySet does not reorder the map, so the file lists URLs least recently
            // used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
                    + item.progress + "\t" + item.pinned + "\n");
            }
        }
        writer.flush();
    }

    /** Adds the entries read; a line that is no entry throws IOException. */
    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line with four tabs always yields
            // five fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not an audio cache entry: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            try {
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache entry: " + line, e);
            }
            item.pinned = Boolean.parseBoolean(fields[4]);
            // Entries put before a bad line stay in the map when the exception leaves; a repeated
            // URL keeps its last line.
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
        trim();
    }
}
