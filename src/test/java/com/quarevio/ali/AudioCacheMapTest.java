/*
 * Checks AudioCacheMap on its own, with no Android runtime: eviction by recency with pinning, when
 * an entry counts as cached, how status changes are reported, merging, and the round trip through
 * its text format.
 */
package com.quarevio.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The capacity and status rules the cache's jobs rest on. */
public class AudioCacheMapTest {

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedUnpinnedEntriesGo() throws IOException {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records the url of each entry whose file deletion is reported.
        AudioCacheMap cache = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url));
        File file = File.createTempFile("entry", ".mp3");
        cache.setFilePath("a", "/no/such/file");
        cache.setPinned("a", true);
        cache.setFilePath("b", file.getPath());
        // This third entry goes past the capacity. Since a is pinned, b, the least recently used
        // unpinned entry, is dropped and its real temp file deleted.
        cache.setStatus("c", CacheItem.Status.READY);
        assertTrue("pinned a stays, b goes", cache.hasEntry("a") && !cache.hasEntry("b"));
        assertEquals(List.of("b"), deleted);
        assertFalse(file.exists());

        cache.setPinned("a", false);
        // Reading c's status counts as a use, which leaves the now unpinned a as least recently
        // used when d makes three entries.
        cache.getStatus("c");
        cache.setStatus("d", CacheItem.Status.READY);
        assertTrue("a was used least lately", !cache.hasEntry("a") && cache.hasEntry("c") && cache.hasEntry("d"));
        // a's path names no file, so evicting a reports no deletion.
        assertEquals("no file, no deletion to report", List.of("b"), deleted);
    }

    @Test
    public void onlyAnEntryWithItsFileInPlaceCountsAsCached() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        List<CacheItem.Status> changes = new ArrayList<CacheItem.Status>();
        cache.statusListener = (url, status) -> changes.add(status);
        cache.setStatus("u", CacheItem.Status.QUEUED);
        cache.setFilePath("u", "/tmp/u.mp3");
        assertFalse(cache.isCached("u"));
        cache.setStatus("u", CacheItem.Status.DOWNLOADED);
        // Setting the same status twice is reported once, as the changes list below shows.
        cache.setStatus("u", CacheItem.Status.DOWNLOADED);
        assertTrue(cache.isCached("u"));
        cache.setStatus("u", CacheItem.Status.ERROR);
        assertFalse(cache.isCached("u"));
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADED, CacheItem.Status.ERROR), changes);
        // The partial file is the final path plus ".part".
        assertEquals("/tmp/u.mp3.part", cache.getPartialPath("u"));
    }

    @Test
    public void mergeKeepsCachedEntriesAndTheFileFormatRoundTrips() throws IOException {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setFilePath("x", "/mine/x");
        mine.setStatus("x", CacheItem.Status.DOWNLOADED);
        mine.setStatus("y", CacheItem.Status.ERROR);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setFilePath("x", "/theirs/x");
        theirs.setStatus("x", CacheItem.Status.DOWNLOADED);
        theirs.setFilePath("y", "/theirs/y");
        theirs.setStatus("y", CacheItem.Status.DOWNLOADED);
        // x is cached in both maps and keeps mine's path; y is only an error in mine, so theirs'
        // downloaded entry replaces it.
        mine.mergeFrom(theirs);
        assertEquals("/mine/x", mine.getFilePath("x"));
        assertEquals("/theirs/y", mine.getFilePath("y"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mine.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/theirs/y", read.getFilePath("y"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus("x"));

        try {
            // A line that isn't an entry fails the read with IOException.
            read.readFrom(new ByteArrayInputStream("no entry here\n".getBytes("UTF-8")));
            throw new AssertionError("read a line that is no entry");
        } catch (IOException expected) {
            // A file that is no cache is an error.
        }
    }
}
