/*
 * Checks eight playlist manager services by reflection, looking up their static helpers under
 * either of two names. A test sets the manager's static current playlist, builds a service and
 * feeds it load, expand, save or cancel intents by calling onHandleIntent directly, so the work
 * finishes before the call returns. It then checks the broadcasts that Broadcasts collected, the
 * current playlist, the file in the app's files directory and the reported status.
 */
package com.quarevio.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The eight PlaylistManager services, each started with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for every manager, e.g. EXTRA + STATUS; only the action names
     * vary with the manager's prefix.
     */
    private static final String EXTRA = "com.quarevio.ali.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the id that completes the class name Audioplayer_<id>_PlaylistManager and
        // the Playlist fields that manager must carry from the compact playlist through expand,
        // save and load; {0} puts the id in the test names.
        return Arrays.asList(new Object[][] {
            { "1606843446_8e72d5aa82", new String[] { "baseUrl", "downloadDir", "filePrefix", "config" } },
            { "1606843718_3b44bc8382", new String[] { "description", "artwork", "creator", "category" } },
            { "1606843913_484f43bb9e", new String[] { "baseUri", "encodedVersion", "ascending", "description" } },
            { "1606844084_1fccfb5a47", new String[] { "folder", "description", "subtitle", "trackType" } },
            { "1606844300_a1a4e82951", new String[] { "artist", "imageUrl", "album", "description" } },
            { "1606845398_e6c7a914e5", new String[] { "baseUrl", "audioFolder", "recitationId", "sourceType" } },
            { "1606845542_d9ebc68cf2", new String[] { "album", "coverArt", "artist", "genre" } },
            { "1606846213_27d228fd60", new String[] { "subtitle", "description", "imageName", "category" } },
        });
    }

    private final Class<?> manager;
    private final String[] copiedFields;
    private final Context context = RuntimeEnvironment.getApplication();
    private String prefix;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String id, String[] copiedFields) throws ClassNotFoundException {
        this.manager = Class.forName("com.quarevio.ali.Audioplayer_" + id + "_PlaylistManager");
        this.copiedFields = copiedFields;
    }

    @Before
    public void setUp() throws Exception {
        // Resolved first because every intent and broadcast action is built from it; it goes
        // directly before broadcast. and action., and the status test drops its last character to
        // get the preferences name.
        prefix = (String) call(manager.getDeclaredMethods(), "getActionPrefix", "getPrefix");
        broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
            prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        // The current playlist is static state on the manager class, so it is cleared before each
        // test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    /**
     * Invokes the first declared method with either name and as many parameters as args on a null
     * target, so only static methods work; no match gives NoSuchMethodException.
     */
    private Object call(Method[] methods, String name, String otherName, Object... args) throws Exception {
        for (Method method : methods) {
            if ((method.getName().equals(name) || method.getName().equals(otherName)) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call(manager.getDeclaredMethods(), "setCurrentPlaylist", "setLoadedPlaylist", playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(manager.getDeclaredMethods(), "getCurrentPlaylist", "getLoadedPlaylist");
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(manager.getDeclaredMethods(), "getStatus", "readStatus", (ContextWrapper) context);
    }

    private boolean helper(String name) throws Exception {
        return (Boolean) call(manager.getDeclaredMethods(), name, name, (ContextWrapper) context);
    }

    private IntentService create() throws Exception {
        // create() runs onCreate; the raw Class lets buildService take the reflected class.
        return (IntentService) Robolectric.buildService((Class) manager).create().get();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // Called on the test thread, so the intent is handled before this returns rather than on
        // the IntentService worker thread.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private Intent intent(String action) {
        // Explicit intent addressed to the manager class, with action prefix + action. + name and
        // no data.
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private Intent loadIntent(String filename) throws Exception {
        return (Intent) call(manager.getDeclaredMethods(), "createLoadIntent", "createLoadIntent", context, filename);
    }

    private Intent expandIntent(String filename, boolean save) {
        // Points the expand at four string-array resources; with SAVE_AFTER_EXPANDING the tests
        // expect a save under FILENAME right after.
        return intent("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** A compact playlist with every metadata field set to its own name ("ascending" true). */
    private static Playlist compact() throws Exception {
        // Every String field except id and title holds its own name, e.g. the field artist holds
        // artist, so values are distinct and a field copied into the wrong slot shows as a
        // mismatch.
        Playlist playlist = new Playlist("pl-1", "Sample");
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && !field.getName().equals("id") && !field.getName().equals("title")) {
                field.set(playlist, field.getName());
            }
        }
        // ascending is not a String, so the loop skips it.
        playlist.ascending = true;
        return playlist;
    }

    private void assertCopied(Playlist expected, Playlist actual) throws Exception {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        // The field name is the assertion message, so a failure names the field that was not
        // copied.
        for (String name : copiedFields) {
            Field field = Playlist.class.getDeclaredField(name);
            assertEquals(name, field.get(expected), field.get(actual));
        }
    }

    private String statusOf(String broadcast) {
        // Reads STATUS from the newest broadcast with that action.
        return broadcasts.last(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandThenSaveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist compact = compact();
        setCurrent(compact);
        // Registers the compact playlist with AudioService so the later check can see that the
        // expand removed it.
        AudioService.onPlaylistLoaded(compact);
        handle(create(), expandIntent("saved.playlist", true));

        // Expand, then save, in that order and nothing else.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = current();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Noon", expanded.tracks.get(1).title);
        assertEquals("02-noon.mp3", expanded.tracks.get(1).fileName);
        assertEquals("The third track", expanded.tracks.get(2).description);
        assertCopied(compact, expanded);
        assertFalse("the compact playlist is dropped", AudioService.playlists.containsValue(compact));

        setCurrent(null);
        // With no current playlist, the load must rebuild everything from the saved file.
        handle(create(), loadIntent("saved.playlist"));
        Intent loaded = broadcasts.last("PLAYLIST_LOADED");
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertCopied(compact, playlist);
        assertEquals(3, playlist.tracks.size());
        assertEquals("https://audio.example.org/sample/03-evening.mp3", playlist.tracks.get(2).url);
        assertEquals("audio/mpeg", playlist.tracks.get(0).type);
        // A freshly loaded file reports FRESH, and AudioService maps pl-1 to the very object that
        // became current.
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(playlist, AudioService.playlists.get("pl-1"));
    }

    @Test
    public void expandNeedsACurrentPlaylistAndSavesOnlyWithAName() throws Exception {
        // No current playlist yet, so the expand fails with ERROR_EXPANDING and x.playlist is
        // never written.
        handle(create(), expandIntent("x.playlist", true));
        assertEquals("ERROR_EXPANDING", statusOf("ERROR"));

        setCurrent(compact());
        handle(create(), expandIntent("", true));
        // With an empty name only PLAYLIST_EXPANDED follows the earlier ERROR: no save, no error,
        // and the status stays EXPANDED.
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_EXPANDED"), broadcasts.actions());
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(context.getFileStreamPath("x.playlist").exists());
    }

    @Test
    public void saveNeedsAPlaylistAndAName() throws Exception {
        // No current playlist: the error echoes the requested file name.
        handle(create(), intent("SAVE").putExtra(EXTRA + "FILENAME", "a.playlist"));
        assertEquals("ERROR_SAVING", statusOf("ERROR"));
        assertEquals("a.playlist", broadcasts.last("ERROR").getStringExtra(EXTRA + "FILENAME"));

        setCurrent(compact());
        handle(create(), intent("SAVE"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());

        // With both a playlist and a name, the file appears in the app's files directory and the
        // status becomes SAVED.
        handle(create(), intent("SAVE").putExtra(EXTRA + "FILENAME", "a.playlist"));
        assertEquals("a.playlist", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("a.playlist").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadReportsMissingUnreadableStaleAndUnnamedFiles() throws Exception {
        // A file that does not exist gives NOT_FOUND rather than an error.
        handle(create(), loadIntent("missing.playlist"));
        assertEquals("NOT_FOUND", statusOf("PLAYLIST_NOT_LOADED"));

        try (FileOutputStream out = context.openFileOutput("garbage.playlist", Context.MODE_PRIVATE)) {
            // The test expects these bytes to be unreadable as a playlist, giving ERROR_LOADING.
            out.write(new byte[] { 0, 1, 2, '\n', 'x' });
        }
        handle(create(), loadIntent("garbage.playlist"));
        assertEquals("ERROR_LOADING", statusOf("PLAYLIST_NOT_LOADED"));

        new Playlist.PlaylistStore(compact()).save(context, "old.playlist");
        // After 20 ms the file is older than a MAX_AGE_MILLISECS of 10, so it is STALE and not
        // made current; with 60000 the same file loads.
        Thread.sleep(20);
        handle(create(), loadIntent("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", statusOf("PLAYLIST_NOT_LOADED"));
        assertNull(current());
        handle(create(), loadIntent("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertNotNull(broadcasts.last("PLAYLIST_LOADED"));

        // An empty name is an ERROR broadcast with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        handle(create(), loadIntent(""));
        assertEquals("ERROR_LOADING", statusOf("ERROR"));
    }

    @Test
    public void cancelDropsTheResultOfALoadAndOfAnExpand() throws Exception {
        new Playlist.PlaylistStore(compact()).save(context, "c.playlist");
        IntentService service = create();
        // CANCEL goes through onStartCommand as a real start would; the test expects it to cancel
        // later intents handled by this same instance.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, loadIntent("c.playlist"));
        assertEquals("CANCELLED_LOADING", statusOf("ERROR"));
        assertNull(current());

        Playlist compact = compact();
        setCurrent(compact);
        handle(service, expandIntent("c.playlist", true));
        // The cancelled load was reported first, then the cancelled expand.
        Broadcasts.idle();
        // received is read directly, skipping the idle that actions and last perform, hence the
        // idle above; entry 0 is the cancelled load's ERROR.
        Intent cancelled = broadcasts.received.get(1);
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("pl-1", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expand leaves the compact playlist current and sends neither EXPANDED nor
        // SAVED.
        assertSame(compact, current());
        assertFalse(broadcasts.actions().contains("PLAYLIST_EXPANDED"));
        assertFalse(broadcasts.actions().contains("PLAYLIST_SAVED"));
    }

    @Test
    public void statusHelpersReadWhatTheLastOperationLeft() throws Exception {
        // Nothing has run since setUp, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        setCurrent(compact());
        handle(create(), expandIntent("s.playlist", true));
        // An expand with save ends as SAVED, and none of the in-progress helpers is true.
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(helper("isExpanding") || helper("isLoadingOrExpanding") || helper("isSavingOrExpanding"));

        // A service stopped in the middle of an expand leaves EXPANDING behind.
        String preferences = prefix.substring(0, prefix.length() - 1);
        // The status is a string under the key STATUS; commit writes it before the helpers read
        // it.
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(helper("isExpanding") && helper("isLoadingOrExpanding") && helper("isSavingOrExpanding"));
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only for isLoadingOrExpanding.
        assertTrue(helper("isLoadingOrExpanding"));
        assertFalse(helper("isExpanding") || helper("isSavingOrExpanding"));
    }
}
