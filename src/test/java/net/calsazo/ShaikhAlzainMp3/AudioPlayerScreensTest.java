/*
 * Starts each of the two audio player activities through Robolectric and drives them the way a
 * user would: wait for the track list's adapter, click a row, then read the visible lines of the
 * latest track info dialog or the latest toast. Robolectric only records the services an activity
 * starts and never runs them. So await takes each recorded intent off the application, runs it on
 * a new instance of the given manager class, and idles the main looper, repeating until a
 * condition holds. start stores the screen controller that the after-hook destroys, so every test
 * must call start before await or shown.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.calsazo.stubs.PodcastServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The two audio player screens, started as Android starts them. What they start on their playlist
 * manager runs as that service, on its own worker thread; the stub server answers on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreensTest {

    /**
     * The one application shared by screens and managers: its private files hold the saved
     * playlists, and its shadow records the services the screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and read by destroyScreen, so each test must call start.
     */
    private ActivityController<? extends Activity> screen;

    @Test
    public void audioplayerListsItsTracksAndShowsTheirTags() throws Exception {
        // The four tags added later are title, artist, album and genre. This screen is expected to
        // show artist, album and genre but no title line.
        listsTracksAndShowsTheirTags(AudioplayerActivity.class, AudioplayerPlaylistManager.class,
                "http://localhost:18235/audio/1.mp3", "Lesson 1", "Artist: Shaikh\nAlbum: Lessons\nGenre: Tafsir");
    }

    @Test
    public void audioplayer1747ListsItsTracksAndShowsTheirTags() throws Exception {
        // This screen is expected to show the title as Song, between artist and album, and no
        // genre line.
        listsTracksAndShowsTheirTags(Audioplayer_1586687747_f382343597.class, Audioplayer_1586687747_f382343597_PlaylistManager.class,
                "http://localhost:18235/audio/2.mp3", "Lesson 2", "Artist: Shaikh\nSong: Dawn\nAlbum: Lessons");
    }

    @Test
    public void audioplayerShowsStationOrWhyNoInfo() throws Exception {
        // This screen shows the station's text under an empty line, with the HTML entity turned
        // back into an ampersand.
        showsStationOrWhyNoInfo(AudioplayerActivity.class, AudioplayerPlaylistManager.class,
                "AudioplayerActivity_playlist.json", "Live\n\nTafsir & Hadith\n");
    }

    @Test
    public void audioplayer1747ShowsStationOrWhyNoInfo() throws Exception {
        // This screen labels the same station text with Song: and shows no empty line.
        showsStationOrWhyNoInfo(Audioplayer_1586687747_f382343597.class, Audioplayer_1586687747_f382343597_PlaylistManager.class,
                "Audioplayer_1586687747_f382343597_playlist.json", "Live\nSong: Tafsir & Hadith\n");
    }

    /**
     * No saved playlist: the manager expands the track arrays (a live stream and a file), and a
     * file's tags show in dialog 2.
     */
    private void listsTracksAndShowsTheirTags(Class<? extends Activity> activity, Class<? extends Service> manager,
                                              String file, String fileTitle, String tags) throws Exception {
        ListView list = start(activity);
        // The adapter only appears after the manager has run the intent the screen started and its
        // result has reached the main looper, so this has to go through await.
        await(manager, () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Live", list.getAdapter().getItem(0));
        assertEquals(fileTitle, list.getAdapter().getItem(1));

        // The shadow retriever matches tags by the exact data source string, so they are keyed by
        // the file's full address. They must be registered before the click starts the task that
        // reads them.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Shaikh");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lessons");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tafsir");
        // With a null view, position and id 1 select the file row, not the live stream at 0.
        list.performItemClick(null, 1, 1);
        await(manager, () -> !shown().isEmpty());
        // For the first screen this expects Lesson 1, then Artist: Shaikh, Album: Lessons and
        // Genre: Tafsir, then Location: with the file address, each ending in a newline.
        assertEquals(fileTitle + "\n" + tags + "\nLocation: " + file + "\n", shown());
    }

    /**
     * A saved playlist is loaded as it is. A live stream's station tells why it has no status, then
     * its status; an asset that cannot be opened ends in a message; a local file, which no task
     * reads, shows its title and address.
     */
    private void showsStationOrWhyNoInfo(Class<? extends Activity> activity, Class<? extends Service> manager,
                                         String playlistFile, String playing) throws Exception {
        // Port 0 lets the stub server take any free port, so the stream address is read back from
        // the server rather than fixed.
        try (PodcastServer server = new PodcastServer(0)) {
            String stream = server.url("/;stream.mp3");
            // Written under the file name the screen's manager loads, so it loads these three
            // items instead of expanding the track arrays: a stream on the stub server, a bare
            // relative name and an absolute path.
            OutputStream out = app.openFileOutput(playlistFile, Context.MODE_PRIVATE);
            out.write(("{\"id\":\"saved\",\"timestamp\":1,\"items\":[{\"title\":\"Live\",\"uri\":\"" + stream
                    + "\",\"source\":\"LIVE_STREAM\"},{\"title\":\"Lost\",\"uri\":\"lost.mp3\"},"
                    + "{\"title\":\"Talk\",\"uri\":\"/sdcard/talk.mp3\"}]}").getBytes(StandardCharsets.UTF_8));
            // Closed before the screen starts, so the manager reads the whole file.
            out.close();
            ListView list = start(activity);
            await(manager, () -> list.getAdapter() != null);
            assertEquals(3, list.getAdapter().getCount());

            // Nothing is served for the station page yet, so the dialog can only carry the comment
            // that the station was unreachable.
            list.performItemClick(null, 0, 0);
            await(manager, () -> !shown().isEmpty());
            assertEquals("Live\nComment: Unable to reach the station\nLocation: " + stream + "\n", shown());

            // The station page's body now holds one comma-separated line. The expected dialog
            // takes 12 listeners, 9 unique, peak 40, maximum 100 and 128 kbps from it, and takes
            // the last field, unescaped, as the playing text.
            server.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Tafsir &amp; Hadith</body></html>");
            // The old dialog is dismissed first so that shown() reads empty until the new one
            // opens. Otherwise await would pass at once on the old text.
            ShadowDialog.getLatestDialog().dismiss();
            list.performItemClick(null, 0, 0);
            await(manager, () -> !shown().isEmpty());
            assertEquals(playing + "Comment: Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps\nLocation: " + stream + "\n", shown());

            ShadowDialog.getLatestDialog().dismiss();
            // This row opens no dialog, so the wait is on the toast text instead.
            list.performItemClick(null, 1, 1);
            await(manager, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

            // No dismiss is needed here: the last dialog was already dismissed and the toast row
            // opened none, so shown() stays empty until the Talk dialog appears.
            list.performItemClick(null, 2, 2);
            await(manager, () -> !shown().isEmpty());
            assertEquals("Talk\nLocation: /sdcard/talk.mp3\n", shown());
        }
    }

    /**
     * Its playlist receiver is unregistered, so that no later test's manager reaches it.
     */
    @After
    public void destroyScreen() {
        screen.destroy();
    }

    private ListView start(Class<? extends Activity> activity) {
        // setup runs create, start, resume and makes the activity visible, so the track list
        // exists when it is looked up.
        screen = Robolectric.buildActivity(activity).setup();
        return screen.get().findViewById(R.id.track_list);
    }

    /**
     * Runs what the screen started on the manager, and the main looper, until done holds; ten
     * seconds at most.
     */
    private void await(Class<? extends Service> manager, Callable<Boolean> done) throws Exception {
        // The limit uses wall-clock time because the manager's worker is a real thread that looper
        // idling does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Each pass drains every intent started since the last one and hands it to a new
            // service of the given class with start id 1. An intent started twice therefore runs
            // twice.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(manager, started).create().startCommand(0, 1);
            }
            // Runs whatever the worker has posted to the main thread since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the worker thread time between checks.
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails here with it still
        // false.
        assertTrue(done.call());
    }

    /**
     * The visible lines of the track info dialog, if it is showing.
     */
    private static String shown() {
        // Only the latest dialog counts, and a dismissed one reads as empty.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup info = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.track_info);
        StringBuilder text = new StringBuilder();
        // Each child of the info group is read as one TextView line; children that are not visible
        // add nothing.
        for (int i = 0; info != null && i < info.getChildCount(); i++) {
            TextView line = (TextView) info.getChildAt(i);
            if (line.getVisibility() == View.VISIBLE) {
                text.append(line.getText()).append('\n');
            }
        }
        return text.toString();
    }
}
