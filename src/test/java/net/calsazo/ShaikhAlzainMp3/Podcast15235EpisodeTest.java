/*
 * Drives the single-episode screen under Robolectric against a three-track playlist: two remote
 * episodes served by a local PodcastServer and one path on the device. Each test calls open, which
 * installs the playlist as current before the activity is built and then runs whatever services
 * the screen started. Screen effects are read from views after the main looper is idled. Service
 * state is read from the instances the ServiceHost hands out. setUp fixes the metadata and media
 * timing that every assertion depends on. tearDown destroys the activity before shutting down the
 * host and server.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.calsazo.stubs.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * The episode screen started as the list screen starts it, bound to the playback and cache
 * services; the services it starts are run from their intents, episodes served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15235EpisodeTest {
    /**
     * A device path rather than a URL, so the screen is expected to play this track directly
     * instead of streaming it.
     */
    private static final String LOCAL = "/sdcard/Podcasts/local.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for every test; its url() gives the addresses of the two remote episodes.
     */
    private PodcastServer server;
    /**
     * Gives access to the playback and cache service instances the screen binds to.
     */
    private ServiceHost host;
    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<Podcast15235_Episode> controller;
    private Podcast15235_Episode activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        server = new PodcastServer(0);
        // Each service is registered with the action of its start intent, so the screen's starts
        // and binds reach instances the tests can inspect through get.
        host = new ServiceHost(app)
                .bindable(AudioCacheService.class, "net.calsazo.ShaikhAlzainMp3.AudioCache.action.START")
                .bindable(AudioService.class, "net.calsazo.ShaikhAlzainMp3.audio.action.START");
        // The pattern carries the zone offset, so the screen can compute the age regardless of the
        // test machine's zone; three hours back is expected to show as "3 hr. ago".
        String threeHoursAgo = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3 * 3600_000L));
        // The arrays are parallel, one entry per track: URIs, titles, descriptions and a fourth
        // per-track value. The second description is null so the screen's fallback text can be
        // checked.
        playlist = new Playlist.PlaylistExpander("podcast", "Podcast").addTracks(
                new String[]{server.url("/1.mp3"), server.url("/2.mp3"), LOCAL},
                new String[]{"One", "Two", "Local"}, new String[]{"First episode", null, "On this device"},
                new String[]{"", "", ""}).build();
        // The three dates cover a parseable one shown as a relative age, text that is not a date
        // and is shown as given, and null, which hides the date view.
        String[] dates = {threeHoursAgo, "Spring 2024", null};
        for (int i = 0; i < 3; i++) {
            playlist.getItem(i).date = dates[i];
            // A duration of 100 s matches the media info below, giving "1:40" as the total time
            // and 100 000 ms as the seek bar's maximum.
            playlist.getItem(i).duration = 100;
        }
        // every source, a cached file's too, lasts 100 s and takes 500 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 500));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache map registry outlive a test
        controller.pause().stop().destroy();
        // The host is shut down only after the activity is destroyed, so the screen gives up its
        // bindings while the services still exist.
        host.shutdown();
        server.close();
        // Passing null clears the registration, so the next test's cache service starts without
        // this test's cached entries.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen as the list screen does for the episode at index. */
    private void open(int index) {
        // This must happen before the activity is built, because the screen resolves TRACK_INDEX
        // against the current playlist while it is created.
        Podcast15235_PlaylistManager.setCurrentPlaylist(playlist);
        controller = Robolectric.buildActivity(Podcast15235_Episode.class,
                new Intent(app, Podcast15235_Episode.class).putExtra("TRACK_INDEX", index)).setup();
        activity = controller.get();
        // setup() has already run create, start and resume, and any service the screen started
        // there is run here before a test asserts anything.
        runStarted();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the screen started: the playback and cache commands, the downloads. */
    private void runStarted() {
        // The loop idles at least once. It repeats while the host delivered a start, because a
        // delivered command can post more work or start another service.
        do {
            idle();
        } while (host.deliverStarted());
    }

    /** Idles the main looper until the status text contains part. */
    private void waitForStatus(String part) throws InterruptedException {
        // Downloads run on real threads against a throttled server, so the wait uses real time: up
        // to 1000 rounds of 10 ms, about 10 s. Each round idles the looper so the posted status
        // updates reach the view. If the text never matches, the current status becomes the
        // failure message.
        for (int i = 0; i < 1000 && !text(R.id.status_text).contains(part); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(text(R.id.status_text), text(R.id.status_text).contains(part));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    /**
     * The click can start the services, so their commands are run before the caller checks any
     * state.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        runStarted();
    }

    /** Builds the context menu of a view as a long press does; its titles, or the one picked. */
    private String contextMenu(int viewId, String pick) {
        // createContextMenu fills the builder through the view's context menu hooks, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(viewId).createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are joined in menu order, for example "Play, Delete download". A null pick
            // matches nothing, so the menu is only listed. Selecting an entry does not stop the
            // loop, so every title is still returned.
            titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            if (menu.getItem(i).getTitle().equals(pick)) {
                activity.onContextItemSelected(menu.getItem(i));
                runStarted();
            }
        }
        return titles.toString();
    }

    private Menu optionsMenu() {
        // The options live on the Toolbar's own menu, which is where visibility is checked and
        // actions are performed.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        // Asserting visibility first keeps a test from triggering an option the user could not
        // see.
        assertTrue(optionsMenu().findItem(id).isVisible());
        optionsMenu().performIdentifierAction(id, 0);
        runStarted();
    }

    @Test
    public void showsTheEpisodeAtItsIndex() {
        open(0);
        assertEquals("One", text(R.id.title_text));
        // The track text is the index plus one over the playlist size: index 0 of 3 tracks gives
        // "1 of 3".
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals("3 hr. ago", text(R.id.date_text));
        assertTrue(shown(R.id.date_text));
        assertEquals("First episode", text(R.id.description_text));
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(100_000, seekBar().getMax());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void streamsRemoteEpisodeWhoseBarFollowsTheServiceAndPauses() {
        open(1);
        click(R.id.play);
        assertEquals(1, host.get(AudioService.class).currentTrackIndex);
        assertTrue(host.get(AudioService.class).isStreaming());
        // Preparation takes 500 ms, so the screen shows buffering until the looper has advanced
        // that far.
        assertEquals("Buffering…", text(R.id.status_text));
        idleFor(500);
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        idleFor(3000);
        // the bar is at the position of the service's last report, at most a second ago
        int behind = host.get(AudioService.class).getPosition() - seekBar().getProgress();
        assertTrue(seekBar().getProgress() >= 2000 && behind >= 0 && behind <= 1000);
        assertEquals(TimeFormatter.formatTime(seekBar().getProgress()), text(R.id.time_current));
        // a key press on the bar is a user's seek: 1/20 of the episode further on
        int sought = seekBar().getProgress() + 5000;
        seekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        // Whole seconds are compared so sub-second drift between the bar and the service does not
        // matter. For example, progress 3200 seeks to 8200, and the service must report a position
        // from 8000 to 8999.
        assertEquals(sought / 1000, host.get(AudioService.class).getPosition() / 1000);

        click(R.id.pause);
        assertTrue(host.get(AudioService.class).isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(host.get(AudioService.class).isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void playsLocalEpisodeAtOnce() {
        open(2);
        // The click is not followed by runStarted, so the "Playing" status comes from the screen
        // alone, before any service command has run. A local track skips the buffering status.
        activity.findViewById(R.id.play).performClick();
        assertEquals("Playing", text(R.id.status_text));
        runStarted();
        idleFor(500);
        assertTrue(host.get(AudioService.class).isPlaying());
        assertFalse(host.get(AudioService.class).isStreaming());
        assertEquals(2, host.get(AudioService.class).currentTrackIndex);
        assertEquals(LOCAL, host.get(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void downloadModeDownloadsThroughTheCacheThenPlaysTheCachedEpisode() throws Exception {
        // commit() writes synchronously, so the screen reads DOWNLOAD as the play mode when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        server.serveSlowly("/2.mp3", "audio/mpeg", new byte[100_000], 10);
        open(1);
        activity.findViewById(R.id.play).performClick();
        idle();
        // The cache command has not run yet. The screen still reports the episode as queued, and
        // the player holds no track.
        assertEquals("Queued", text(R.id.status_text));
        assertFalse(host.get(AudioService.class).hasTrack());
        runStarted();
        // The expected total of 100 kB comes from the 100 000 bytes served for the episode.
        waitForStatus(" of 100 kB");
        assertTrue(text(R.id.status_text).startsWith("Downloading "));
        assertTrue(shown(R.id.download_progress));
        waitForStatus("Downloaded");
        assertFalse(shown(R.id.download_progress));
        assertTrue(host.get(AudioCacheService.class).isCached(server.url("/2.mp3")));
        // Once the episode is cached, the buttons' menu offers playing the file and deleting it
        // instead of streaming.
        assertEquals("Play, Delete download", contextMenu(R.id.buttons, null));

        click(R.id.play);
        idleFor(500);
        assertTrue(host.get(AudioService.class).isPlaying());
        assertEquals(1, host.get(AudioService.class).currentTrackIndex);
    }

    @Test
    public void statusFollowsCancelAndErrorOfDownloads() throws Exception {
        server.serveSlowly("/1.mp3", "audio/mpeg", new byte[300 * 1024], 10);
        open(0);
        // The download is started on the cache service directly, not from the screen. The status
        // still follows it, so the screen tracks downloads of its episode whatever started them.
        host.get(AudioCacheService.class).download(server.url("/1.mp3"), false);
        runStarted();
        // The file is 300 KiB and served slowly, so it is still downloading when the cancel entry
        // is chosen.
        waitForStatus(" of ");
        // while it downloads, the buttons' menu offers to cancel it instead of streaming it
        assertEquals("Cancel download", contextMenu(R.id.buttons, "Cancel download"));
        waitForStatus("Cancelled");
        assertFalse(shown(R.id.download_progress));

        // Serving the same path again with 404 makes the next download fail; the expected status
        // includes the server's code.
        server.serve("/1.mp3", 404, "text/plain", "gone");
        host.get(AudioCacheService.class).download(server.url("/1.mp3"), false);
        runStarted();
        waitForStatus("Error: The server answered 404");
    }

    @Test
    public void optionsRewindStopGoToCurrentTrackAndPreferences() {
        open(0);
        assertEquals("Stream", contextMenu(R.id.play, null));
        assertEquals("Stream", contextMenu(R.id.play, "Stream"));
        // 2500 ms takes preparation well past its 500 ms, so playback is running and the pause
        // button's menu is the one to check.
        idleFor(2500);
        assertEquals("Pause, Stop, Rewind", contextMenu(R.id.pause, null));
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        // While the shown episode is the playing one, the screen hides going to the current track
        // and offers no download. The share entry is absent from the menu altogether.
        assertFalse(optionsMenu().findItem(R.id.download).isVisible());
        assertNull(optionsMenu().findItem(R.id.share));

        chooseOption(R.id.rewind);
        assertEquals(0, host.get(AudioService.class).getPosition() / 1000);
        assertEquals(0, seekBar().getProgress());

        // A new intent switches the screen to the local track while track 0 keeps playing. Its
        // menu says Play rather than Stream, and going back to the current track becomes visible.
        controller.newIntent(new Intent(app, Podcast15235_Episode.class).putExtra("TRACK_INDEX", 2));
        idle();
        assertEquals("Local", text(R.id.title_text));
        assertEquals("Play", contextMenu(R.id.play, null));
        chooseOption(R.id.goto_current_track);
        assertEquals("One", text(R.id.title_text));
        assertTrue(shown(R.id.pause));

        chooseOption(R.id.stop);
        assertFalse(host.get(AudioService.class).isPlaying());
        assertTrue(shown(R.id.play));
        // Stopping leaves the status text empty, not a "Stopped" label.
        assertEquals("", text(R.id.status_text));

        chooseOption(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondIntentShowsAnotherEpisode() {
        open(0);
        // The activity handles the new intent in place, and every view is expected to switch to
        // track 1.
        controller.newIntent(new Intent(app, Podcast15235_Episode.class).putExtra("TRACK_INDEX", 1));
        idle();
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Spring 2024", text(R.id.date_text));
        // The null description of track 1 is replaced by the screen's fallback text.
        assertEquals("No description", text(R.id.description_text));

        controller.newIntent(new Intent(app, Podcast15235_Episode.class).putExtra("TRACK_INDEX", 2));
        idle();
        assertEquals("3 of 3", text(R.id.track_text));
        // Track 2 has a null date, so the date view is hidden instead of showing empty text.
        assertFalse(shown(R.id.date_text));
    }
}
