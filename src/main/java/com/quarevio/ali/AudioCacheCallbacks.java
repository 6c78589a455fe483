/*
 * Declares the callback that AudioCacheMap.setStatus makes whenever an entry's status actually
 * changes.
 */
package com.quarevio.ali;

/**
 * Callbacks of the audio cache.
 */
interface AudioCacheCallbacks {
    /** Told each time an entry of the cache changes status. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
