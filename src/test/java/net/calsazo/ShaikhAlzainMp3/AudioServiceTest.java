/*
 * Drives AudioService with start commands, the way its screens do, and checks the local broadcasts
 * it sends and the state it keeps. Before each test the media player shadow makes every source
 * last ten seconds. A receiver collects state, track, position and error broadcasts, the cache
 * service is made bindable, and AudioService is created, bound and read back from its binder. send
 * builds each action intent with its extras, runs it with a new start id and idles the main
 * looper. states and last read the collected broadcasts; states also clears them, so each
 * assertion on states sees only what happened since the previous one.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.calsazo.stubs.PodcastServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes for action, broadcast and extra names; callers append the short name.
     */
    private static final String A = "net.calsazo.ShaikhAlzainMp3.audio.action.";
    private static final String B = "net.calsazo.ShaikhAlzainMp3.broadcast.";
    private static final String X = "net.calsazo.ShaikhAlzainMp3.extra.";
    /**
     * Used as data sources for the shadow player, whose media info provider answers for any
     * source. Nothing fetches them except in the cache test, which swaps in a server address.
     */
    private static final String URI0 = "http://localhost/episode0.mp3";
    private static final String URI1 = "http://localhost/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as the main looper runs; states clears it, last does not.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Incremented by send, so every start command gets a new id.
     */
    private int startId;
    /**
     * Gives the test the cache service instance and a way to run until a condition holds.
     */
    private ServiceHost host;

    @Before
    public void bindService() {
        // every track lasts 10 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        host = new ServiceHost(app).bindable(AudioCacheService.class, "net.calsazo.ShaikhAlzainMp3.AudioCache.action.START");
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(A + "START", null, app, AudioService.class);
        // Robolectric does not call onBind for bindService by itself. The created service's binder
        // is registered for its component so that the connection below receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), controller.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, so the tests call the same
                // instance that the controller drives.
                service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so service stays null until
        // this idle.
        idle();
        // Two tracks, One and Two, with empty descriptions and types. states uses indexOf on this
        // playlist to turn a broadcast's item back into 0 or 1.
        playlist = new Playlist.PlaylistExpander("podcast", "Podcast").addTracks(
                new String[]{URI0, URI1}, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"", ""}).build();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras come as name and value pairs, so the list must hold an even count. Each name gets the
     * extra prefix, and each value is put as an int, a String or, for anything else, a
     * PendingIntent.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(A + action, null, app, AudioService.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra(X + extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra(X + extras[i], (PendingIntent) extras[i + 1]);
            }
        }
        // withIntent replaces the controller's intent, then onStartCommand runs with flags 0 and
        // the new id.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void playTrack(int index) {
        service.setPlaylist(playlist);
        // The player type value is passed through and comes back on the state broadcast.
        send("PLAY", "TRACK_INDEX", index, "PLAYER_TYPE", 2);
    }

    /** The states broadcast since the last call, with the index of the track each was for. */
    private String states() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(B + "STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(X + "CURRENT_ITEM");
                // Each state is written as its name followed directly by the item's index, as in
                // Preparing1.
                text.append(intent.getStringExtra(X + "STATE")).append(playlist.indexOf(item)).append(' ');
            }
        }
        broadcasts.clear();
        return text.toString().trim();
    }

    /**
     * The latest broadcast with that action, or null if there is none; the list is left as it is.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(B + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheTrackAtTheIndexThroughPreparing() {
        playTrack(1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals(2, last("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals(URI1, last("POSITION_CHANGED").getStringExtra(X + "FILE"));
        assertEquals("Preparing1 Playing1", states());
        assertTrue(service.isPlaying() && service.isStreaming() && service.isPrepared());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(10_000, service.getDuration());

        // The shadow player's position follows the paused looper's clock, so three seconds of
        // idling makes the position broadcast read 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", 0));
    }

    @Test
    public void playsTheAudioCachesCopyInsteadOfStreaming() throws IOException {
        // The item's uri is switched to the stub server's address before downloading, and runUntil
        // gives the copy up to ten seconds.
        AudioCacheService cache = host.get(AudioCacheService.class);
        try (PodcastServer server = new PodcastServer(0)) {
            server.serve("/episode1.mp3", 200, "audio/mpeg", new byte[2048]);
            playlist.getItem(1).uri = server.url("/episode1.mp3");
            cache.download(playlist.getItem(1).uri, false);
            assertTrue(host.runUntil(() -> cache.isCached(playlist.getItem(1).uri), 10_000));
        }
        // The server is closed by now, so the track can only play from the cached copy.
        playTrack(1);
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(X + "STATE"));
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        playTrack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PAUSE");
        // Five more seconds while paused leave the position at 2000, because a paused player does
        // not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.isPaused());
        assertEquals(2000, service.getPosition());
        // PLAY for the current index resumes rather than preparing again, so only Playing0 follows
        // Paused0.
        send("PLAY", "TRACK_INDEX", 0);
        assertEquals("Preparing0 Playing0 Paused0 Playing0", states());
        assertEquals(2000, service.getPosition());

        // paused while preparing, the next track waits at its start until PLAY
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 500));
        // The provider now adds a 500 ms preparation delay, so PAUSE arrives while track 1 is
        // still preparing. One second later it is prepared and still paused.
        send("NEXT");
        send("PAUSE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Preparing1 Paused1", states());
        assertTrue(service.isPrepared() && service.isPaused());
        send("PLAY", "TRACK_INDEX", 1);
        assertEquals("Playing1", states());
    }

    @Test
    public void stopUnloadsTheTrack() {
        playTrack(0);
        // STOP releases the track, so the position reads -1 afterwards.
        send("STOP");
        assertEquals("Preparing0 Playing0 Stopped0", states());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        // states() has just cleared the list, so last only sees what arrives in these twenty
        // seconds; no position update comes after stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(last("POSITION_CHANGED"));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void movesThroughThePlaylistByRepeatMode() {
        playTrack(0);
        // Each track lasts 10 000 ms, so each ten-second idle runs one track to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // repeat off: the first track is followed by the second, after which playback stops
        assertEquals("Preparing0 Playing0 Preparing1 Playing1 Stopped1", states());
        // From the stopped last track, the first PREVIOUS starts track 0. The second, at the start
        // of the list with repeat off, changes nothing, so only one Preparing0 appears.
        send("PREVIOUS");
        send("PREVIOUS");
        assertEquals("Preparing0 Playing0", states());
        send("NEXT");
        // NEXT from 0 plays 1, and NEXT from the last track with repeat off stops instead of
        // wrapping around.
        send("NEXT");
        assertEquals("Preparing1 Playing1 Stopped1", states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, NEXT from the stopped last track wraps to 0, and PREVIOUS from 0 wraps
        // back to 1.
        send("NEXT");
        send("PREVIOUS");
        assertEquals("Preparing0 Playing0 Preparing1 Playing1", states());
        // Track 1 running out wraps around to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Preparing0 Playing0", states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays track 0 when it ends instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Preparing0 Playing0", states());
    }

    @Test
    public void seeksOncePreparedAndWhilePlaying() {
        service.setPlaylist(playlist);
        // The seek given with PLAY is applied once the track is prepared; a direct seekTo then
        // moves the playing track, which shows after idling.
        send("PLAY", "TRACK_INDEX", 0, "SEEK_TO", 4000);
        assertEquals(4000, service.getPosition());
        service.seekTo(7000);
        idle();
        assertEquals(7000, service.getPosition());
    }

    @Test
    public void rejectedSourceIsReportedAsError() {
        // The shadow player throws from setDataSource for URI1 only.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URI1), new IOException("Unsupported format"));
        playTrack(1);
        // The message is the exception's text after an Error: prefix.
        assertEquals("Error: Unsupported format", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // the error comes last, so a screen shows it over the stopped state
        assertEquals(B + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        // Only Stopped1 is broadcast, with no Preparing state before the failure.
        assertEquals("Stopped1", states());
        assertFalse(service.isPrepared());
    }

    @Test
    public void playsAPlaylistItLacksOnceItsManagerLoadsIt() throws Exception {
        // The load intent names a manager class only by string. It just needs to be recorded as a
        // started service, not run.
        Intent load = new Intent("LOAD").setClassName(app, "net.calsazo.ShaikhAlzainMp3.Podcast15235_PlaylistManager");
        PendingIntent loadIntent = PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE);
        ShadowApplication shadowApp = shadowOf(app);
        // Cleared so that the next started service read back is the one AudioService sends.
        shadowApp.clearStartedServices();
        send("PLAY", "TRACK_INDEX", 1, "PLAYLIST_ID", "podcast", "PLAYLIST_LOAD_INTENT", loadIntent);
        // The service has no playlist with this id, so it sends the load intent and plays nothing
        // yet.
        assertEquals("LOAD", shadowApp.getNextStartedService().getAction());
        assertEquals("", states());

        // no saved playlist: once expanded (and saved) it is asked for again
        runOnManagerThread(() -> AudioService.onPlaylistExpanded(new Playlist("podcast", null)));
        assertEquals("LOAD", shadowApp.getNextStartedService().getAction());
        // A loaded playlist with the awaited id becomes the service's playlist, and the held PLAY
        // for index 1 then goes ahead.
        runOnManagerThread(() -> AudioService.onPlaylistLoaded(playlist));
        assertSame(playlist, service.getPlaylist());
        assertEquals("Preparing1 Playing1", states());
    }

    /**
     * Waits up to five seconds for the hook, then idles the main looper so that anything it posted
     * runs before the assertions.
     */
    private void runOnManagerThread(Runnable hook) throws InterruptedException {
        Thread thread = new Thread(hook);
        thread.start();
        thread.join(5000);
        idle();
    }
}
