/*
 * Runs AudioCacheService under Robolectric against a local TestServer, driving it both through
 * onStartCommand intents and through direct calls. The tests check its broadcasts, notification,
 * foreground state, cache entries and saved files. setUp registers the cache file names, starts
 * collecting the service's broadcasts and creates the service. tearDown destroys the service,
 * closes the server and empties the cache directory, so each test starts with no cached files.
 * Background work is waited for with services.await on a condition, and stepped with
 * services.pump, whose result the tests read as whether any work ran.
 */
package com.quarevio.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService through its ACTION_ intents and the calls a bound client makes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The Robolectric application, which the service and the tests share for files, notifications
     * and broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Services services;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws IOException {
        // Paths under /slow/ are held back until server.release is counted down, which is how the
        // tests catch a download while it runs.
        server = new TestServer();
        for (String name : new String[] { "c1", "c2", "other" }) {
            // Every cache file name the tests use is registered before the service is created; the
            // restart in the load test registers c1 again.
            AudioCacheService.registerCache(name, null);
        }
        // Tests look these up by the end of the action name, as in last("DOWNLOADED").
        broadcasts = new Broadcasts(context, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
            AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        start();
    }

    private void start() {
        // Only create() is called and no start command is sent, so each test sends its own intents
        // or calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        services = new Services(service);
    }

    @After
    public void tearDown() {
        broadcasts.close();
        controller.destroy();
        server.close();
        // Downloaded files outlive the service, so they are deleted here to keep the tests apart.
        for (File file : new File(AudioCacheMap.EMPTY.getDirectory()).listFiles()) {
            file.delete();
        }
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
    }

    private String download(String path) {
        String url = server.url(path);
        // Cleared first, so that last() can only find this download's own outcome, success or
        // error alike.
        broadcasts.received.clear();
        assertTrue(service.download(url));
        services.await(() -> broadcasts.last("DOWNLOADED") != null || broadcasts.last("ERROR") != null);
        return url;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndShowsProgressWhileItRuns() throws Exception {
        String url = server.url("/slow/a.mp3");
        assertTrue(service.download(url));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress is reported on a scale of 10000; the wait ends at 5000, while the held download
        // is still running.
        services.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
            && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 5000);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(10000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);
        // The service stays in the foreground while a download runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        server.release.countDown();
        services.await(() -> broadcasts.last("DOWNLOADED") != null);

        // One fresh download sends exactly these two broadcasts, in this order.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        String path = broadcasts.last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(TestServer.body("a.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(path, service.getFilePath(url));
        // The partial file is gone once the full one is in place, and a downloaded entry ends up
        // pinned.
        assertFalse(new File(service.getPartialPath(url)).exists());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertTrue("the notification goes with the last download", shadowOf(service).isForegroundStopped());

        // Asking again for a cached url answers at once with ALREADY_IN_CACHE and the same path,
        // and starts no service.
        assertTrue(service.download(url));
        assertEquals(path, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull("nothing is downloaded again", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue("and no notification is left behind", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntentWithAutoplaySendsThePendingIntent() {
        List<Intent> played = new ArrayList<Intent>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // The test passes only once the service sends this broadcast after the download, with
        // DOWNLOADED also seen.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, server.url("/audio/b.mp3"))
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        services.await(() -> !played.isEmpty());
        assertNotNull(broadcasts.last("DOWNLOADED"));
    }

    @Test
    public void htmlAnswersAndHttpErrorsEndInError() {
        // An answer served as text/html ends in ERROR with the content type in the message. A 404
        // ends the same way with the code in the message, leaves nothing cached and ends the
        // foreground state.
        String page = download("/page");
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        Intent error = broadcasts.last("ERROR");
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));

        broadcasts.received.clear();
        String missing = download("/missing.mp3");
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertTrue(broadcasts.last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(service.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        String url = server.url("/slow/s.mp3");
        service.download(url);
        // Cancelled while the body is held; pump() lets the cancel run before the server goes on.
        services.await(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(url);
        services.pump();
        server.release.countDown();
        services.await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves neither a partial nor a final file, and sends no DOWNLOADED.
        assertFalse(new File(service.getPartialPath(url)).exists());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(broadcasts.last("DOWNLOADED"));
    }

    @Test
    public void cancelDownloadAsksNothingOfADownloadThatIsDone() {
        String url = download("/audio/d.mp3");
        // For a finished download, a cancel starts no service and the status stays DOWNLOADED.
        service.cancelDownload(url);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() {
        String url = download("/audio/e.mp3");
        String path = service.getFilePath(url);
        // ACTION_DELETE removes the file but keeps the entry, now READY and unpinned, and DELETED
        // carries the old path.
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        services.await(() -> broadcasts.last("DELETED") != null);

        assertEquals(path, broadcasts.last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.READY, item.status);
        assertFalse(item.pinned);
    }

    @Test
    public void saveWritesTheCacheOnlyIfChangedWhenAskedSo() throws Exception {
        String url = download("/audio/f.mp3");
        AudioCacheService.registerCache("c1", null);
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c1");
        services.await(() -> broadcasts.last("SAVED") != null);
        assertEquals("c1", broadcasts.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Each saved entry is a tab separated line starting with url, path and status.
        assertTrue(read(context.getFileStreamPath("c1").getPath()).startsWith(url + "\t" + service.getFilePath(url) + "\tDOWNLOADED\t"));

        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "c1").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no work.
        assertFalse("unchanged: no save", services.pump());

        // The pause puts the status change at a later millisecond than the save it must count as
        // newer than.
        Thread.sleep(5);
        service.setStatus(url, CacheItem.Status.READY);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "c1").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 3);
        assertTrue(services.pump());
    }

    @Test
    public void aSaveOrALoadOfAFileInFlightIsNotStartedTwice() {
        // Robolectric only records started services, so the first save and the first load stay in
        // flight. The repeats must then start no second AudioCacheSaver or AudioCacheLoader.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c1");
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c1");
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c2");
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c2");
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName());
        }
        assertEquals(List.of(".AudioCacheSaver", ".AudioCacheLoader"), started);
    }

    @Test
    public void loadBringsASavedCacheBackAndAMissingFileIsAnError() {
        service.setCurrentFile("c1");
        // c1 has no file yet, so making it current ends in an ERROR broadcast.
        services.await(() -> broadcasts.last("ERROR") != null);
        String url = download("/audio/g.mp3");
        broadcasts.received.clear(); // the download's own save may have ended: wait for this one
        // An empty file name saves to the current file, c1, as the reload below shows.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        services.await(() -> broadcasts.last("SAVED") != null);
        String path = service.getFilePath(url);

        // A new service instance starts without the entry and gets it back only by loading c1.
        controller.destroy();
        AudioCacheService.registerCache("c1", null);
        start();
        assertFalse(service.isCached(url));
        service.setCurrentFile("c1");
        services.await(() -> broadcasts.last("LOADED") != null);
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));

        broadcasts.received.clear();
        // Loading c1 again on top of the loaded entries keeps the url cached.
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c1");
        services.await(() -> broadcasts.last("LOADED") != null);
        assertTrue(service.isCached(url));
    }

    @Test
    public void setCurrentFileSwitchesCachesAndMergeAndDeleteMergesOnce() throws Exception {
        service.setCurrentFile("c1");
        String url = download("/audio/h.mp3");
        services.await(() -> broadcasts.last("SAVED") != null);
        broadcasts.received.clear();
        // Switching to c2 first saves c1, which now holds the url; c2 doesn't have it.
        service.setCurrentFile("c2");
        services.await(() -> broadcasts.last("SAVED") != null);
        assertFalse(service.isCached(url));
        assertTrue(read(context.getFileStreamPath("c1").getPath()).startsWith(url));
        // Switching back to c1 finds the url cached with no wait.
        service.setCurrentFile("c1");
        assertTrue(service.isCached(url));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("http://other/x.mp3", "/somewhere/x.mp3");
        other.setStatus("http://other/x.mp3", CacheItem.Status.DOWNLOADED);
        try (FileOutputStream out = context.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        broadcasts.received.clear();
        // Adds the other file's entries to the current cache, keeps the existing ones, sends
        // LOADED and deletes the file.
        service.mergeAndDelete("other");
        services.await(() -> broadcasts.last("LOADED") != null && !context.getFileStreamPath("other").exists());
        assertTrue(service.isCached("http://other/x.mp3"));
        assertTrue(service.isCached(url));

        try (FileOutputStream out = context.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        // A file of the same name, written again, is not merged a second time.
        service.mergeAndDelete("other");
        assertFalse("merged once only", services.pump());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("c1");
        services.await(() -> broadcasts.last("ERROR") != null);
        String url = server.url("/slow/u.mp3");
        service.download(url);
        services.await(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        broadcasts.received.clear();
        // The cache is switched to c2 while the download started under c1 is held.
        service.setCurrentFile("c2");
        services.await(() -> broadcasts.last("SAVED") != null);
        server.release.countDown();
        services.await(() -> broadcasts.last("DOWNLOADED") != null);

        // Once done, the download is recorded in c1's saved file, not in the now current c2.
        assertFalse(service.hasEntry(url));
        String path = broadcasts.last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(new File(path).exists());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(context.openFileInput("c1"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertEquals(path, saved.getFilePath(url));
    }

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedUnpinnedFileIsDeleted() {
        String url = download("/audio/i.mp3");
        String path = service.getFilePath(url);
        service.setPinned(url, false);
        // As many filler entries as the default size push the count past the capacity, so the
        // unpinned download, now the least recently used, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://filler/" + i, CacheItem.Status.READY);
        }
        Broadcasts.idle();
        // The eviction's DELETED broadcast names the url in EXTRA_FROM_URI.
        assertEquals(url, broadcasts.last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(url));
    }
}
