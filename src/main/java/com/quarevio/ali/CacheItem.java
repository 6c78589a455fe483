/*
 * Mutable record of one cache entry. A new entry starts with an empty path, READY status, zero
 * progress and pinned false.
 */
package com.quarevio.ali;

/**
 * One entry of the audio cache: the local file of a URL and the state of its download.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    int progress;
    boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy leaves this entry as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.pinned = pinned;
        return item;
    }
}
