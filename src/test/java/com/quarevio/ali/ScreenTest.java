/*
 * Opens each player screen through Robolectric's full activity lifecycle, backed by a local test
 * server and a real cache service, and checks the playlist shown, playback of a tapped track and
 * the track-info dialog. setUp builds the cache service, routes bindService for it to that
 * instance's binder and seeds Services with it, so start requests reach the same object. open
 * records every controller, and tearDown pauses, stops and destroys them before destroying the
 * cache, closing the server and emptying the cache directory.
 */
package com.quarevio.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The seven player screens as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each id completes the class name Audioplayer_<id>.
        return Arrays.asList(new Object[][] {
            { "1606843718_3b44bc8382" }, { "1606843913_484f43bb9e" }, { "1606844084_1fccfb5a47" },
            { "1606844300_a1a4e82951" }, { "1606845398_e6c7a914e5" }, { "1606845542_d9ebc68cf2" },
            { "1606846213_27d228fd60" },
        });
    }

    private final Class<? extends PlayerActivity> screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceController<AudioCacheService> cache;
    private Services services;
    /**
     * Every opened controller, so tearDown can take each one through the rest of its lifecycle.
     */
    private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public ScreenTest(String id) throws ClassNotFoundException {
        screen = (Class<? extends PlayerActivity>) Class.forName("com.quarevio.ali.Audioplayer_" + id);
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(context, AudioCacheService.class), cache.get().onBind(null));
        services = new Services(cache.get());
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends PlayerActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        cache.destroy();
        server.close();
        // Emptied so each test starts without files cached by an earlier download.
        for (File file : new File(AudioCacheMap.EMPTY.getDirectory()).listFiles()) {
            file.delete();
        }
    }

    private PlayerActivity open() {
        // setup() runs create, start, postCreate, resume and visible; the list fills only after
        // the services the screen starts have loaded or expanded its playlist, which await pumps.
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        PlayerActivity activity = controller.get();
        services.await(() -> list(activity).getCount() > 0);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /** Saves the screen's playlist with tracks on the test server, as a start before this one would. */
    private void savePlaylist(String title, String... paths) throws Exception {
        // Id saved, two empty strings and type audio/mpeg; titles use the file name the item takes
        // from its URL, e.g. /audio/01.mp3 gives Title of 01.mp3.
        Playlist playlist = new Playlist("saved", title);
        for (String path : paths) {
            AudioItem item = new AudioItem(server.url(path), "", "", "audio/mpeg");
            item.title = "Title of " + item.fileName;
            playlist.tracks.add(item);
        }
        // The screen class's simple name plus .playlist, the name the first open writes, so the
        // next open loads this playlist.
        new Playlist.PlaylistStore(playlist).save(context, screen.getSimpleName() + ".playlist");
    }

    private static void tap(ListView list, int position) {
        // Builds the row view and fires the list's item-click listener with the position as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String cachedPath(String name) {
        // The path the cache uses for the download of that URL; media info and metadata are keyed
        // to it.
        return AudioCacheMap.EMPTY.createTempPath(server.url("/audio/" + name));
    }

    private PlayerActivity playing(String name) throws Exception {
        // Row 0 is playable audio and row 1 a path the tests expect the server to answer with 404;
        // the media info gives the cached file a 1000 ms duration and no preparation delay.
        savePlaylist("Saved", "/audio/" + name, "/missing.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath(name)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerActivity activity = open();
        tap(list(activity), 0);
        services.await(() -> activity.player != null);
        return activity;
    }

    @Test
    public void openExpandsTheSamplePlaylistOnceAndThenLoadsItSaved() throws Exception {
        // No saved file yet, so the screen expands the sample playlist from resources and writes
        // it.
        PlayerActivity first = open();
        assertEquals("Sample playlist", ((TextView) first.findViewById(R.id.status)).getText().toString());
        assertEquals(3, list(first).getCount());
        assertEquals("Noon", list(first).getItemAtPosition(1));
        assertTrue(context.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());

        savePlaylist("Saved since", "/audio/01.mp3");
        PlayerActivity second = open();
        assertEquals("Saved since", ((TextView) second.findViewById(R.id.status)).getText().toString());
        assertEquals(1, list(second).getCount());
        // await already served every start request, so false means the second open asked for no
        // further service, and so no expand.
        assertFalse("no second expand", services.pump());
    }

    @Test
    public void aTappedTrackIsDownloadedAndPlayedAndAFailureShowsItsMessage() throws Exception {
        PlayerActivity activity = playing("01.mp3");
        // Played from the cached copy, not from the URL.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        assertEquals(DataSource.toDataSource(cachedPath("01.mp3")), shadowOf(activity.player).getDataSource());
        assertEquals("Playing Title of 01.mp3", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        // The missing track fails; the toast carries the 404 and the status view shows the same
        // text.
        tap(list(activity), 1);
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(ShadowToast.getTextOfLatestToast(), ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfThePlayingFile() throws Exception {
        String path = cachedPath("02.mp3");
        // Metadata is registered by path before playing, so the retriever returns it for the
        // cached file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        PlayerActivity activity = playing("02.mp3");

        activity.findViewById(R.id.track_info).performClick();
        // A ProgressDialog shows first; wait until the latest dialog is something else and
        // showing.
        services.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Title, artist and album, one per line.
        assertTrue(message, message.startsWith("Title of 02.mp3\nSome Artist\nSome Album"));
        assertNull("dialog 3 is gone", shadowOf(activity).getDialogById(3));
    }

    @Test
    public void trackInfoFallsBackToTheItemOrShowsAToastWhenTheFileCantBeRead() throws Exception {
        String path = cachedPath("03.mp3");
        // Retrieval from this file throws, so the test expects a toast with the
        // unable_to_get_track_info string and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        PlayerActivity activity = playing("03.mp3");
        activity.findViewById(R.id.track_info).performClick();
        services.await(() -> context.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));

        // After the missing track fails there is no file; one idle then shows a dialog built from
        // the item's own title.
        tap(list(activity), 1);
        services.await(() -> ShadowToast.getTextOfLatestToast().contains("404"));
        activity.findViewById(R.id.track_info).performClick();
        Broadcasts.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(!(dialog instanceof ProgressDialog) && dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Title of missing.mp3"));
    }
}
