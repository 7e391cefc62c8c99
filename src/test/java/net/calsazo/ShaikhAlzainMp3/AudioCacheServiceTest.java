/*
 * Every test starts from setUp: external storage reported as mounted, a fresh server, a receiver
 * for every FileDownloader and AudioCache broadcast, and a created, bound service. Robolectric
 * records started services instead of running them, so helpers take each started intent off the
 * shadow application and run it. runNext handles the saver, loader and updater IntentServices, and
 * runDownloader handles FileDownloader. waitFor idles the main looper until the expected broadcast
 * shows up. tearDown destroys the service, unregisters the receiver, closes the server and clears
 * the static cache maps, so nothing carries over into the next test.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.calsazo.stubs.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * AudioCacheService started and bound as Android does, with the services it starts run from their
 * intents and episode files served from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra key the services use.
     */
    private static final String PACKAGE = "net.calsazo.ShaikhAlzainMp3.";
    /**
     * Every cache file name the tests use, so forgetCacheMaps clears each of them.
     */
    private static final String[] CACHE_FILES = {"a.dat", "b.dat", "m.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every received broadcast in arrival order; waitFor and actions() read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private PodcastServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Set before startAndBind, so the service already sees mounted storage when it is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PodcastServer(0);
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PACKAGE + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startAndBind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: nothing of this one may stay registered
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
        forgetCacheMaps();
    }

    /** Empties the static registry of cache maps, as a new process starts with. */
    private static void forgetCacheMaps() {
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /**
     * Runs only create and onBind, as a bound client would, with no start command. The service is
     * taken from the binder's weak reference, which stays set while controller keeps the service.
     */
    private AudioCacheService startAndBind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /**
     * Builds an explicit start intent with one string extra, e.g. action DELETE with FROM_URI set
     * to the episode's address.
     */
    private Intent cacheAction(String action, String extra, String value) {
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra." + extra, value);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Takes the next recorded start off the queue, so each started intent is consumed exactly
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(serviceClass.getSimpleName() + " not started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started saver, loader or updater as Android runs an IntentService. */
    private void runNext(Class<? extends IntentService> serviceClass) {
        // Runs create, handleIntent and destroy as an IntentService worker would. The main looper
        // is then idled so the broadcasts and posts this causes are delivered.
        Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<FileDownloader> runDownloader() {
        // Delivers the intent with start id 1. The controller is returned so that a later intent,
        // such as a cancel, reaches the same running downloader.
        return Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
    }

    /** Idles the main looper until a broadcast of action about key (any, for null) arrives. */
    private Intent waitFor(String action, String key) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds in all, because downloads
        // finish while this thread waits.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if ((PACKAGE + action).equals(intent.getAction())
                        && ((key == null) || key.equals(intent.getStringExtra(PACKAGE + "extra.FROM_URI")))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Drops the package prefix, leaving texts such as "FileDownloader.broadcast.PROGRESS".
            actions.add(intent.getAction().substring(PACKAGE.length()));
        }
        return actions;
    }

    /** Downloads path as the episode screens' download item does; returns the key. */
    private String download(String path, int status, String type, byte[] body, String outcome) throws Exception {
        server.serve(path, status, type, body);
        String key = server.url(path);
        assertTrue(service.download(key, false));
        runDownloader();
        // Returns only after the outcome broadcast, so the caller sees the finished state.
        waitFor(outcome, key);
        return key;
    }

    private static byte[] audio(int size) {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void downloadsEpisodeIntoCacheAndStartsAutoplay() throws Exception {
        byte[] body = audio(40000);
        server.serve("/episodes/1.mp3", 200, "audio/mpeg", body);
        String key = server.url("/episodes/1.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(cacheAction("DOWNLOAD", "FROM_URI", key)
                .putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // Right after the start command the item is only queued, because the downloader has not
        // run yet.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(key));
        // The service has not left the foreground while a download is pending.
        assertFalse(shadowOf(service).isForegroundStopped());

        runDownloader();
        waitFor("AudioCache.broadcast.DOWNLOADED", key);
        // LinkedHashSet removes the repeated PROGRESS broadcasts but keeps first arrival order, so
        // the order of the four stages is still checked.
        assertEquals("[FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS, "
                + "FileDownloader.broadcast.DOWNLOADED, AudioCache.broadcast.DOWNLOADED]",
                new LinkedHashSet<>(actions()).toString());
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(key));
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
        assertTrue(service.getFilePath(key).startsWith(service.getCacheDirectory()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again, the cached file is reported and nothing is started or held in the foreground
        assertTrue(service.download(key, false));
        waitFor("AudioCache.broadcast.ALREADY_IN_CACHE", key);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A slowly served 300 KB body keeps the download running long enough to be cancelled
        // partway.
        server.serveSlowly("/episodes/2.mp3", "audio/mpeg", audio(300 * 1024), 10);
        String key = server.url("/episodes/2.mp3");
        assertTrue(service.download(key, false));
        ServiceController<FileDownloader> downloader = runDownloader();
        // Waiting for PROGRESS makes the cancel arrive while bytes are still flowing.
        waitFor("FileDownloader.broadcast.PROGRESS", key);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(key));

        service.cancelDownload(key);
        // cancelDownload started the downloader with a cancel intent. Delivering it to the same
        // controller as start id 2 reaches the running download.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        waitFor("FileDownloader.broadcast.CANCELLED", key);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(key));
        // Neither the partial temp file nor a final file may remain.
        assertFalse(new File(service.getTempPath(key)).exists());
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String key = download("/episodes/3.mp3", 200, "audio/mpeg", audio(1000), "AudioCache.broadcast.DOWNLOADED");
        String path = service.getFilePath(key);

        // The delete reports the removed file's path in TO_PATH. The status afterwards is READY,
        // not NONE.
        controller.withIntent(cacheAction("DELETE", "FROM_URI", key)).startCommand(0, 2);
        assertEquals(path, waitFor("AudioCache.broadcast.DELETED", key).getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(key));
    }

    @Test
    public void serverErrorAndHtmlAnswerAreErrorsWithMessage() throws Exception {
        // Two failures: a 500 status, and a 200 answer of HTML type. Each must end in ERROR, with
        // its cause (the code or the type) named in ERROR_MESSAGE.
        String failing = download("/episodes/4.mp3", 500, "text/plain", "broken".getBytes(), "AudioCache.broadcast.ERROR");
        String html = download("/episodes/5.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes(), "AudioCache.broadcast.ERROR");

        assertTrue(waitFor("AudioCache.broadcast.ERROR", failing).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("500"));
        assertTrue(waitFor("AudioCache.broadcast.ERROR", html).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        for (String key : new String[] {failing, html}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(key));
            assertFalse(service.isCached(key));
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesAndLoadsCacheFilesWhenSwitching() throws Exception {
        // Selecting a cache whose map is not registered starts a loader, which runNext then runs.
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        service.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // An empty FILENAME saves the selected cache, as the SAVED broadcast naming a.dat shows.
        controller.withIntent(cacheAction("SAVE_CACHE", "FILENAME", "")).startCommand(0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals("a.dat", waitFor("AudioCache.broadcast.SAVED", null).getStringExtra(PACKAGE + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("a.dat").exists());

        // Switching saves the old map before loading the new one, so the saver runs first; b.dat
        // does not know a.mp3.
        service.selectCache("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.NONE, service.getStatus("http://host/a.mp3"));

        // a new process knows no map: LOAD_CACHE reads the file, selectCache takes it up
        controller.destroy();
        forgetCacheMaps();
        service = startAndBind();
        controller.withIntent(cacheAction("LOAD_CACHE", "FILENAME", "a.dat")).startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        service.selectCache("a.dat");
        // LOAD_CACHE has already registered the map, so selectCache starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void loadAndMergeTakesSecondFileOnceAndDeletesIt() throws Exception {
        // Writes a second cache file directly, holding one PAUSED item.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://host/m.mp3", CacheItem.CacheState.PAUSED);
        assertTrue(AudioCacheSaver.write(app, "m.dat", other));
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        service.setStatus("http://host/a.mp3", CacheItem.CacheState.STOPPED);

        // The merge adds m.dat's items and keeps the selected map's own. m.dat is deleted only
        // later, so the loop below polls for up to about five seconds.
        service.loadAndMerge("m.dat");
        runNext(AudioCacheLoader.class);
        waitFor("AudioCache.broadcast.LOADED", null);
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus("http://host/m.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus("http://host/a.mp3"));
        for (int i = 0; i < 500 && app.getFileStreamPath("m.dat").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("m.dat").exists());

        // With m.dat gone, a second merge starts no loader.
        service.loadAndMerge("m.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressSurvivesSaveAndLoad() throws Exception {
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        service.setProgressAndStatus("http://host/a.mp3", 4321, CacheItem.CacheState.PAUSED);
        // The save goes through a started AudioCacheSaver, which runNext runs next.
        AudioCacheService.requestSave(app, service);
        runNext(AudioCacheSaver.class);

        controller.destroy();
        forgetCacheMaps();
        service = startAndBind();
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(4321, service.getProgress("http://host/a.mp3"));
        // An item the map does not know reports progress -1.
        assertEquals(-1, service.getProgress("http://host/other.mp3"));
    }

    @Test
    public void downloadFinishedAfterSwitchIsStoredInItsOwnFile() throws Exception {
        // The download is queued while a.dat is selected, and the cache switches to b.dat before
        // the downloader runs. The finished download must then be written into a.dat, not into the
        // selected b.dat.
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        server.serve("/episodes/6.mp3", 200, "audio/mpeg", audio(2000));
        String key = server.url("/episodes/6.mp3");
        assertTrue(service.download(key, false));
        // Holding the intent back and running it after the switch puts the switch in between
        // queueing and downloading.
        Intent download = nextStarted(FileDownloader.class);
        service.selectCache("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        waitFor("FileDownloader.broadcast.DOWNLOADED", key);
        runNext(AudioCacheUpdater.class);
        waitFor("AudioCache.broadcast.DOWNLOADED", key);
        // The selected b.dat map never receives the item.
        assertFalse(service.containsItem(key));
        AudioCacheMap stored = AudioCacheLoader.read(app, "a.dat");
        assertTrue(stored.isCached(key));
        assertTrue(new File(stored.getFilePath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
