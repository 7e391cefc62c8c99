/*
 * Runs the podcast list screen end to end under Robolectric. A PodcastServer on the screen's fixed
 * port serves an RSS feed of episodes, and a ServiceHost runs the audio and cache services the
 * screen binds to and starts. start builds the activity and pumps the host until the list shows
 * the expected rows. rows lays the RecyclerView out at a fixed size and encodes each row as title,
 * status and a current marker. Long-press menus are read from the latest AlertDialog and chosen by
 * title. Control taps are followed by a short host run, so service commands land before
 * assertions.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.calsazo.stubs.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test starts from a feed of two one-minute episodes and clean service, cache and playlist
 * state. The saved playlist file persists between starts within a test, and several tests depend
 * on that.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15235Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastServer server;
    private ServiceHost host;
    private ActivityController<Podcast15235> controller;
    private Podcast15235 screen;

    @Before
    public void setUp() throws Exception {
        // Every source lasts 60 s and prepares at once, so streamed episodes play as soon as they
        // are chosen and the seek bar's maximum is 60 000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The fixed port is the one the screen fetches its feed from, so tests change what the
        // screen sees by changing what this server serves.
        server = new PodcastServer(PodcastServer.PORT);
        // Episodes added here appear in the served feed and, judging by the URLs used below, each
        // is downloadable under its position.
        server.addEpisode("Episode 1", "First", "Mon, 07 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        server.addEpisode("Episode 2", "Second", "Mon, 14 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        // The audio service also accepts the play action, the second way the list screen starts
        // it.
        host = new ServiceHost(app)
                .bindable(AudioCacheService.class, "net.calsazo.ShaikhAlzainMp3.AudioCache.action.START")
                .bindable(AudioService.class, "net.calsazo.ShaikhAlzainMp3.audio.action.START",
                        "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Playlist loading and expansion run in the background. Waiting up to 5 s for them to
        // finish keeps their work from reaching services or files of the next test.
        host.runUntil(() -> !Podcast15235_PlaylistManager.isLoadingOrExpanding(app), 5000);
        host.shutdown();
        server.close();
        // a new process starts without the cache files' maps
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The list screen's own cache map is cleared as well, so saved expansions from this test
        // do not leak into the next one.
        AudioCacheService.registerCacheMap("Podcast15235_cache.dat", null);
    }

    /** Starts the list screen and waits until it lists count rows. */
    private void start(int count) {
        // setup() takes the activity to resumed. The host is then pumped for up to 10 s, because
        // the feed is expanded or the saved playlist loaded off the main thread.
        controller = Robolectric.buildActivity(Podcast15235.class).setup();
        screen = controller.get();
        assertTrue(host.runUntil(() -> rows().size() == count, 10_000));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The title and status text of each row on screen. */
    private List<String> rows() {
        RecyclerView list = list();
        // Without a measure and layout pass, the RecyclerView creates no child views, so
        // getChildCount would stay 0. A phone-sized box lays out more rows than any test uses.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An empty status still leaves the separator, so an idle row reads "Episode 1|" and
            // the playing one "Episode 2|Streaming|current".
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.status_text)).getText()
                    + (row.isActivated() ? "|current" : ""));
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesTheFeedAndALaterStartLoadsIt() {
        start(2);
        assertEquals("[Episode 1|, Episode 2|]", rows().toString());
        // Saving happens after the rows appear, so the test waits for the stored status before
        // checking the file.
        assertTrue(host.runUntil(() -> Podcast15235_PlaylistManager.getStoredStatus(app) == PlaylistStatus.SAVED, 5000));
        assertTrue(app.getFileStreamPath("Podcast15235_playlist.json").exists());

        controller.pause().stop().destroy();
        server.addEpisode("Episode 3", "Third", "Tue, 15 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        // The feed now has three episodes, but only two rows are expected: the second start loads
        // the saved playlist instead of fetching the feed again.
        start(2);
        assertEquals("[Episode 1|, Episode 2|]", rows().toString());
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void refreshExpandsAgainWithTheIndicatorRunningUntilExpanded() {
        start(2);
        server.addEpisode("Episode 3", "Third", "Tue, 15 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.refresh)));
        // The refresh item's expanded action view is the running indicator, and it must collapse
        // once expansion ends.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> rows().size() == 3, 10_000));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());

        // With the feed failing, refresh still ends the indicator, records ERROR_EXPANDING and
        // keeps the three rows already shown.
        server.serve("/feed.xml", 500, "text/plain", "down");
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.refresh)));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> !menuItem(R.id.refresh).isActionViewExpanded(), 10_000));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15235_PlaylistManager.getStoredStatus(app));
        assertEquals(3, rows().size());
    }

    /** Long-presses row and returns the titles of the context menu's entries. */
    private List<String> longPress(int row) {
        // Laying out first makes sure the row's child view exists before it is long-pressed.
        rows();
        assertTrue(list().getChildAt(row).performLongClick());
        // The row's context menu appears as an AlertDialog whose list adapter holds the MenuItems.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Chooses an entry of the context menu that is showing. */
    private void choose(String title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // After the entry is clicked, the host is pumped for 300 ms with a condition that
                // is never true, which gives the resulting service commands time to run.
                entries.performItemClick(null, i, i);
                host.runUntil(() -> false, 300);
                return;
            }
        }
        // The failure message is the requested title, since no entry carried it.
        throw new AssertionError(title);
    }

    @Test
    public void tappingARowOpensItsEpisode() {
        start(2);
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast15235_Episode.class.getName(), episode.getComponent().getClassName());
        // The row's position is passed as TRACK_INDEX, the same extra the episode screen reads.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aStreamedRowOffersStreamThenPauseStopAndRewind() {
        start(2);
        AudioService player = host.get(AudioService.class);
        // A remote episode that is neither playing nor downloaded offers only streaming.
        assertEquals("[Stream]", longPress(1).toString());
        choose("Stream");
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(1, player.currentTrackIndex);
        assertEquals("[Episode 1|, Episode 2|Streaming|current]", rows().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of playback, the playing row offers pause, stop and rewind instead
        // of stream.
        assertEquals("[Pause, Stop, Rewind]", longPress(1).toString());
        choose("Rewind");
        assertTrue(player.getPosition() < 1000);
        choose("Pause");
        assertTrue(player.isPaused());
        // Once paused, Stream takes Pause's place, and Stop and Rewind stay.
        assertEquals("[Stream, Stop, Rewind]", longPress(1).toString());
        choose("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The 200 ms run lets the command sent by the button reach the audio service.
        host.runUntil(() -> false, 200);
    }

    @Test
    public void aDownloadedRowOffersPlayAndDelete() {
        start(2);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The episode URLs follow the order they were added, so this is the first row's episode.
        String uri = server.url("/episodes/1.mp3");
        cache.download(uri, false);
        assertTrue(host.runUntil(() -> cache.isCached(uri), 10_000));
        assertEquals("[Episode 1|Downloaded, Episode 2|]", rows().toString());
        assertEquals("[Play, Delete download]", longPress(0).toString());
        choose("Play");
        AudioService player = host.get(AudioService.class);
        // A downloaded episode plays from the cached file instead of streaming.
        assertTrue(player.isPlaying() && player.isPlayingCachedFile());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Delete download stays on offer while the cached episode is playing.
        assertEquals("[Pause, Stop, Rewind, Delete download]", longPress(0).toString());
        choose("Delete download");
        assertTrue(host.runUntil(() -> !cache.isCached(uri), 5000));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transportButtonsDriveThePlayerOrMoveTheCurrentRow() {
        // The feed fails from the first start, so the list stays empty and ERROR_EXPANDING is
        // stored.
        server.serve("/feed.xml", 500, "text/plain", "down");
        start(0);
        assertTrue(host.runUntil(() -> Podcast15235_PlaylistManager.getStoredStatus(app) == PlaylistStatus.ERROR_EXPANDING, 5000));
        click(R.id.next);
        // With no playlist, the next button only shows a toast.
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        server.addEpisode("Episode 3", "Third", "Tue, 15 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(host.runUntil(() -> rows().size() == 3, 10_000));
        AudioService player = host.get(AudioService.class);
        // With nothing playing, next starts at the first track, index 0.
        click(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(0, player.currentTrackIndex);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals(1, player.currentTrackIndex);
        click(R.id.prev);
        assertEquals(0, player.currentTrackIndex);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // A track played earlier keeps its Stopped status after playback moves on, so both played
        // rows show it. Only the first row is current.
        assertEquals("[Episode 1|Stopped|current, Episode 2|Stopped, Episode 3|]", rows().toString());

        // with another playlist in the player, the buttons move the list's current row
        player.setPlaylist(new Playlist("other", "Other"));
        click(R.id.next);
        assertEquals("[Episode 1|Stopped, Episode 2|Stopped|current, Episode 3|]", rows().toString());
        click(R.id.prev);
        assertEquals("[Episode 1|Stopped|current, Episode 2|Stopped, Episode 3|]", rows().toString());
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void playOnAFreshListStreamsTheFirstEpisode() {
        start(2);
        click(R.id.play);
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals("Episode 1", player.getCurrentItem().title);

        // the seek bar and the elapsed time follow the player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum comes from the 60 s media info, in milliseconds.
        assertEquals(60_000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormatter.formatTime(bar.getProgress()),
                ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /** Taps a control that the screen handles through onClick. */
    private void tap(int id) {
        // onClick acts on the view's id, so a new View carrying the id reaches the indicator's
        // handler without a laid-out indicator view.
        View control = new View(screen);
        control.setId(id);
        screen.onClick(control);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsToggleAndCycleTheModes() {
        start(2);
        click(R.id.play);
        AudioService player = host.get(AudioService.class);
        // Shuffle is a toggle: the first tap turns it on and the second turns it off, with a toast
        // each time.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each tap moves the repeat mode on one step, in the order ONE_TRACK, ALL_TRACKS, OFF.
        for (Playlist.RepeatMode mode : modes) {
            tap(R.id.indicator_repeat);
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
    }

    @Test
    public void aRefreshWithANewEpisodeOnTopKeepsThePlayingEpisodeCurrent() throws Exception {
        server.addEpisode("Episode 3", "Third", "Tue, 15 Dec 2026 10:00:00 +0000", 60, new byte[1024]);
        start(3);
        longPress(1);
        choose("Stream");
        // The live feed is read back and a fourth item is inserted before the first existing one,
        // so the new episode lands at the top of the list.
        String feed = new String(new URL(server.url("/feed.xml")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        server.serve("/feed.xml", 200, "application/rss+xml", feed.replaceFirst("<item>", "<item><title>Episode 4</title>"
                + "<enclosure url=\"" + server.url("/episodes/4.mp3") + "\" type=\"audio/mpeg\"/></item><item>"));
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(host.runUntil(() -> rows().size() == 4, 10_000));
        // The streaming episode moved from row 1 to row 2 and is still marked current and
        // streaming, so the current index followed the shift.
        assertEquals("[Episode 4|, Episode 1|, Episode 2|Streaming|current, Episode 3|]", rows().toString());
        AudioService player = host.get(AudioService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.pause);
        int paused = player.getPosition();
        click(R.id.play);
        // Play after pause resumes at or after the paused position instead of restarting.
        assertTrue(player.isPlaying() && paused > 0 && player.getPosition() >= paused);
        click(R.id.next);
        // Next moves on from the shifted position, to Episode 3 rather than to the row that now
        // follows the old index.
        assertEquals("Episode 3", player.getCurrentItem().title);
    }

    @Test
    public void optionsOpenTheCurrentTrackAndPreferencesSetRepeatAndStop() {
        start(2);
        AudioService player = host.get(AudioService.class);
        // Going to the current track stays hidden until something plays.
        assertFalse(menuItem(R.id.goto_current_track).isVisible());
        assertEquals("[Stream]", longPress(1).toString());
        choose("Stream");
        screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast15235_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        screen.onOptionsItemSelected(menuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The repeat mode is persisted in a preferences file with this name. Each menu choice must
        // update both the stored REPEAT_MODE and the player's playlist.
        SharedPreferences stored = app.getSharedPreferences("net.calsazo.ShaikhAlzainMp3.SoundBoardActivity", 0);
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            screen.onOptionsItemSelected(menuItem(items[i]));
            assertEquals(modes[i].name(), stored.getString("REPEAT_MODE", null));
            assertEquals(modes[i], player.getPlaylist().repeatMode);
        }

        // sharing is behind a flag the screen sets off
        assertNull(menuItem(R.id.share));

        screen.onOptionsItemSelected(menuItem(R.id.stop));
        // The stop command goes through the service, so the host is pumped before the state is
        // checked.
        host.runUntil(() -> false, 200);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void returningAfterADayExpandsTheSavedPlaylistAgain() throws Exception {
        start(2);
        controller.pause().stop();
        assertTrue(host.runUntil(() -> Podcast15235_PlaylistManager.getStoredStatus(app) == PlaylistStatus.SAVED, 5000));
        File saved = app.getFileStreamPath("Podcast15235_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The saved timestamp is set back two days, old enough that the test expects the next
        // restart to expand the feed again instead of loading the saved copy.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86_400_000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        server.addEpisode("Episode 3", "Third", "Tue, 15 Dec 2026 10:00:00 +0000", 60, new byte[1024]);

        // restart() and resume() bring back the same activity, and the third episode only appears
        // if the feed is fetched again.
        controller.restart().resume();
        assertTrue(host.runUntil(() -> rows().size() == 3, 10_000));
    }

    /** Asks for the track info of a row (the context item of group 6) and waits for its dialog. */
    private Dialog trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        // The flag is cleared first, so the wait below finishes on this request's dialog and not
        // on one shown earlier.
        screen.showingTrackInfo = false;
        assertTrue(screen.onContextItemSelected(item));
        assertTrue(host.runUntil(() -> screen.showingTrackInfo, 10_000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the track info dialog, or GONE when the section is hidden. */
    private String section(Dialog info, String name) {
        // Section views are found by name: name plus "_text" and name plus "_heading". The result
        // is "GONE" unless both are visible.
        TextView text = info.findViewById(app.getResources().getIdentifier(name + "_text", "id", app.getPackageName()));
        int heading = info.findViewById(app.getResources().getIdentifier(name + "_heading", "id", app.getPackageName())).getVisibility();
        return text.getVisibility() == View.VISIBLE && heading == View.VISIBLE ? text.getText().toString() : "GONE";
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTagsAndHidesEmptySections() {
        start(2);
        String uri = server.url("/episodes/2.mp3");
        // The retriever's shadow answers by URI, so these tags apply only to the second episode.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Shaikh");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog info = trackInfo(1);
        assertEquals("Dawn", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The artist and year come from the tags and the description from the feed. Album and
        // station have no data, so their sections are hidden.
        assertEquals("[Shaikh, GONE, 2019, GONE, Second]", Arrays.asList(section(info, "artist"), section(info, "album"),
                section(info, "year"), section(info, "shoutcast"), section(info, "description")).toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStationOrJustItsTitle() throws Exception {
        try (PodcastServer station = new PodcastServer(0)) {
            // The station's status page has comma-separated fields. The expected text shows which
            // of them become listeners, peak, maximum, unique listeners and bitrate, and that the
            // title's HTML entity is decoded.
            station.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Tafsir &amp; Hadith</body></html>");
            Playlist saved = new Playlist.PlaylistExpander("Podcast15235/podcast_playlist_4", "Podcast").addTracks(
                    new String[]{station.url("/live"), server.url("/episodes/1.mp3")}, new String[]{"Live", "Episode 1"},
                    new String[]{"On air", "First"}, new String[]{"live", ""}).build();
            // The playlist is saved before start, so the screen loads these two tracks instead of
            // the feed's episodes, and row 0 is the station.
            new Playlist.PlaylistLoader(saved).save(app, "Podcast15235_playlist.json");
            start(2);
            Dialog info = trackInfo(0);
            assertEquals("Live\n\nTafsir & Hadith", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    section(info, "shoutcast"));
            assertEquals("[GONE, GONE, GONE, On air]", Arrays.asList(section(info, "artist"), section(info, "album"),
                    section(info, "year"), section(info, "description")).toString());

            // a station that sends no status page leaves just the title (Android prepares a shown
            // dialog again, Robolectric only a new one)
            station.serve("/7.html", 404, "text/html", "<html><body>Not found</body></html>");
            screen.removeDialog(2);
            info = trackInfo(0);
            assertEquals("Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("GONE", section(info, "shoutcast"));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The socket is bound but never answers, so the info fetch blocks and the progress dialog
        // stays up until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            Playlist saved = new Playlist.PlaylistExpander("Podcast15235/podcast_playlist_4", "Podcast").addTracks(
                    new String[]{"http://localhost:" + silent.getLocalPort() + "/live"}, new String[]{"Live"},
                    new String[]{""}, new String[]{"live"}).build();
            new Playlist.PlaylistLoader(saved).save(app, "Podcast15235_playlist.json");
            start(1);
            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            shadowOf(Looper.getMainLooper()).idle();
            // The task is captured before the cancel, because the screen clears the field once the
            // dialog is cancelled.
            TrackInfoTask task = screen.trackInfoTask;
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoTask);
            assertFalse(screen.showingTrackInfo);
        }
    }
}
