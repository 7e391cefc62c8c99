/*
 * Runs several playlist managers through their expand, save, load and cancel actions and checks
 * the broadcasts they send and the status they store. create registers one receiver for the
 * manager's five broadcast names under its action prefix and keeps that prefix, so action and next
 * build and match names for the manager under test; the after-hook unregisters the receiver. next
 * takes broadcasts strictly in arrival order and fails if the first one is not the named one.
 * Feeds come from the stub podcast server or, for cancelling, from a bare HTTP server on the same
 * port that holds back its reply.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import net.calsazo.stubs.PodcastServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each manager is started as Android starts it; its IntentService worker runs on its own thread
 * and its results are read from its local broadcasts and its stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager reads its extras under this one prefix, while actions and broadcasts use the
     * manager's own prefix.
     */
    private static final String EXTRA = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.";
    /**
     * A saved playlist with no items. Each test fills in the timestamp, and its age decides
     * whether a load is fresh or stale.
     */
    private static final String SAVED_PLAYLIST = "{\"id\":\"kept\",\"timestamp\":%d,\"items\":[]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; next removes them from the front.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Set by create, and read by action, next and the filter, so create must run first.
     */
    private String prefix;

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private <T extends Service> ServiceController<T> create(Class<T> manager, String actionPrefix) {
        prefix = actionPrefix;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate, which starts the worker thread that later start commands queue
        // onto.
        return Robolectric.buildService(manager).create();
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name);
    }

    private Intent expandIntent() {
        // EXPAND always gets the four Podcast15235 track arrays by resource id, whichever manager
        // runs it.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast15235_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast15235_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast15235_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast15235_track_types);
    }

    private static void start(ServiceController<?> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The next broadcast, which must be the named one; waits for the worker thread.
     */
    private Intent next(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Waits only until the list is non-empty, for up to ten seconds of wall time, idling the
        // main looper so broadcasts the worker posted get delivered.
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("no " + name, received.isEmpty());
        // Taking the head means an unexpected broadcast ahead of the named one fails the test
        // rather than being skipped.
        Intent intent = received.remove(0);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private void writeFile(String name, String text) throws Exception {
        // openFileOutput writes to the app's private file directory, where the managers look up
        // the file name they are given.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void podcastExpandsSavesAndReloadsTheFeed() throws Exception {
        ServiceController<Podcast15235_PlaylistManager> manager =
                create(Podcast15235_PlaylistManager.class, Podcast15235_PlaylistManager.getActionPrefix());
        // The template's author, image, category and description must survive expansion, as the
        // later assertion joins them with a bar.
        Playlist template = new Playlist("Podcast15235", "Talks");
        template.author = "Speaker";
        template.imageUrl = "http://localhost/cover.png";
        template.category = "Religion";
        template.description = "Weekly talks";
        Podcast15235_PlaylistManager.setCurrentPlaylist(template);
        // A fixed port rather than 0, because the expand intent carries only resource ids, not
        // this server's address.
        try (PodcastServer server = new PodcastServer(PodcastServer.PORT)) {
            server.addEpisode("First", "One", "Mon, 06 Jan 2020 10:00:00 GMT", 90, new byte[]{1});
            // addEpisode returns the episode's address, which must become the second item's uri.
            // The 3600 given here comes back as that item's duration after loading.
            String second = server.addEpisode("Second", "Two", "Mon, 13 Jan 2020 10:00:00 GMT", 3600, new byte[]{2});
            // SAVE_AFTER_EXPANDING makes one start produce both the expanded and the saved
            // broadcast, in that order.
            start(manager, expandIntent().putExtra(EXTRA + "FILENAME", "podcast.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

            assertEquals("Podcast15235", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = Podcast15235_PlaylistManager.getCurrentPlaylist();
            assertEquals(2, expanded.size());
            assertEquals(second, expanded.getUri(1));
            assertEquals("Speaker|http://localhost/cover.png|Religion|Weekly talks",
                    expanded.author + "|" + expanded.imageUrl + "|" + expanded.category + "|" + expanded.description);
            assertEquals("podcast.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // The status is read after PLAYLIST_SAVED arrives, so the worker has already stored
            // it.
            assertEquals(PlaylistStatus.SAVED, Podcast15235_PlaylistManager.getStoredStatus(app));
        }

        // The server is closed before this LOAD, so the items can only come from podcast.json. A
        // 60 s max age makes the just-saved file count as fresh.
        start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "podcast.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L));
        Intent loaded = next("PLAYLIST_LOADED");
        assertEquals("podcast.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Podcast15235", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Podcast15235_PlaylistManager.getStoredStatus(app));
        Playlist current = Podcast15235_PlaylistManager.getCurrentPlaylist();
        assertEquals("Second", current.getItem(1).title);
        assertEquals(3600, current.getItem(1).duration);
    }

    @Test
    public void audioplayerReportsStaleMissingAndUnnamedPlaylists() throws Exception {
        ServiceController<AudioplayerPlaylistManager> manager =
                create(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix());
        // The current playlist is static, so it is cleared here; otherwise one left by an earlier
        // test could fail the null check at the end.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // A timestamp of 1000 ms is far older than a day, so the file is stale.
        writeFile("old.json", String.format(SAVED_PLAYLIST, 1000L));

        // no max age given: one day
        start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A missing file is reported as NOT_FOUND rather than as an error, and the broadcast names
        // the file.
        start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        Intent missing = next("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));
        // An empty name gives an ERROR broadcast with ERROR_LOADING, which is also stored as the
        // status, and no playlist becomes current.
        start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.getStatus(app));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audio314232SavesTheCurrentPlaylistOrReportsNone() throws Exception {
        ServiceController<Audio314232_PlaylistManager> manager =
                create(Audio314232_PlaylistManager.class, Audio314232_PlaylistManager.getActionPrefix());
        Audio314232_PlaylistManager.setCurrentPlaylist(new Playlist("Audio314232", "Recitations"));

        // SAVE writes the manager's current playlist under the given name.
        start(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "audio.json"));
        assertEquals("audio.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio314232_PlaylistManager.readStatus(app));
        // Read back with PlaylistLoader directly, so the saved file is checked without going
        // through the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "audio.json");
        assertEquals("Recitations", loader.getPlaylist(app).title);

        // With no current playlist, SAVE reports ERROR_SAVING instead of writing.
        Audio314232_PlaylistManager.setCurrentPlaylist(null);
        start(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "audio.json"));
        assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio314232_PlaylistManager.readStatus(app));
    }

    @Test
    public void audioplayer1747ReportsAMalformedFeed() throws Exception {
        ServiceController<Audioplayer_1586687747_f382343597_PlaylistManager> manager = create(
                Audioplayer_1586687747_f382343597_PlaylistManager.class,
                Audioplayer_1586687747_f382343597_PlaylistManager.getActionPrefix());
        Playlist template = new Playlist("Audioplayer_1586687747", "Talks");
        Audioplayer_1586687747_f382343597_PlaylistManager.setCurrentPlaylist(template);
        try (PodcastServer server = new PodcastServer(PodcastServer.PORT)) {
            // The feed stops in the middle of an item's title, so it cannot be parsed.
            server.serve("/feed.xml", 200, "application/rss+xml", "<rss><channel><item><title>Cut");
            start(manager, expandIntent());

            Intent error = next("ERROR");
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals("Audioplayer_1586687747", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1586687747_f382343597_PlaylistManager.getStatus(app));
        // The failed expansion leaves the same template object current.
        assertSame(template, Audioplayer_1586687747_f382343597_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audioplayer1695CancelsARunningExpansionAndLoad() throws Exception {
        ServiceController<Audioplayer_1586687695_de3e4f96a9_PlaylistManager> manager = create(
                Audioplayer_1586687695_de3e4f96a9_PlaylistManager.class,
                Audioplayer_1586687695_de3e4f96a9_PlaylistManager.getActionPrefix());
        Playlist template = new Playlist("Audioplayer_1586687695", "Talks");
        Audioplayer_1586687695_de3e4f96a9_PlaylistManager.setPlaylist(template);
        // A feed host that holds the request until the test lets it go.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Bound to loopback on the stub server's port, so the expansion's request reaches this
        // handler.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PodcastServer.PORT), 0);
        host.createContext("/", exchange -> {
            // requested tells the test the worker is inside the request. The handler then holds
            // the request until release, or for ten seconds, and answers 500 afterwards.
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        host.start();
        try {
            start(manager, expandIntent());
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // CANCEL is sent while the worker is still blocked in the request.
            start(manager, action("CANCEL"));
            Intent error = next("ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals("Audioplayer_1586687695", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After cancelling, the manager has stopped itself.
            assertTrue(shadowOf(manager.get()).isStoppedBySelf());
        } finally {
            // In finally so the handler is let go and the port freed even when an assertion fails.
            release.countDown();
            host.stop(0);
        }

        // The worker blocks reading a named pipe until the test writes the saved playlist into it.
        manager.destroy();
        // A new manager for the load part, created after the cancelled one is destroyed.
        manager = Robolectric.buildService(Audioplayer_1586687695_de3e4f96a9_PlaylistManager.class).create();
        File pipe = app.getFileStreamPath("pipe.json");
        // Needs the mkfifo command; exit code 0 means the pipe exists. Opening a FIFO for reading
        // blocks until a writer opens it, which keeps the worker inside the load.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        start(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "pipe.json"));
        // Polls the stored status until the worker reports LOADING, so CANCEL arrives while the
        // load is under way and not before it starts.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && Audioplayer_1586687695_de3e4f96a9_PlaylistManager.getStatus(app) != PlaylistStatus.LOADING; ) {
            Thread.sleep(5);
        }
        start(manager, action("CANCEL"));
        // Writing only after CANCEL lets the blocked read finish. The fresh timestamp keeps
        // staleness out of the result, so only the cancel can explain CANCELLED_LOADING.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(String.format(SAVED_PLAYLIST, System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }
        Intent error = next("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("pipe.json", error.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1586687695_de3e4f96a9_PlaylistManager.getStatus(app));
        // The cancelled load leaves the earlier template in place.
        assertSame(template, Audioplayer_1586687695_de3e4f96a9_PlaylistManager.getPlaylist());
    }
}
