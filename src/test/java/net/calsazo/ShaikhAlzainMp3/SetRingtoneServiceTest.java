package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import net.calsazo.stubs.PodcastServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extra keys all share this prefix.
     */
    private static final String PREFIX = "net.calsazo.ShaikhAlzainMp3.SetRingtoneService.";
    /**
     * The audio content, compared byte for byte with what the content resolver gives back.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 1, 2};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply actions in arrival order; start() takes them off the front.
     */
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private File localFile;

    @Before
    public void setUp() throws Exception {
        // The receiver hears only the two reply actions. The category lets it also accept replies
        // that carry CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        localFile = new File(app.getFilesDir(), "bell.mp3");
        Files.write(localFile.toPath(), AUDIO);
    }

    /**
     * Starts the service as Android does and returns the action it answers with.
     */
    private String start(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "sounds")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() and then startCommand with flags 0 and start id 1, as the system would call
        // them.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles the main looper so that queued local broadcasts are delivered, for at most 10
        // seconds; on timeout null is returned and the caller's assertEquals fails.
        long end = System.currentTimeMillis() + 10000;
        while (actions.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Removing the reply means that the next start in the same test sees only its own answer.
        return actions.isEmpty() ? null : actions.remove(0);
    }

    private void assertSet(AudioItem item, int type, String directory, String flag) throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", start(item, type));
        // The default URI for this type must point at the newly copied entry.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(AUDIO, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The relative path is stored with a trailing slash, for example "Ringtones/" for
            // DIRECTORY_RINGTONES.
            assertEquals(directory + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            for (String kind : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
                // For an alarm, IS_ALARM must be 1 and IS_RINGTONE and IS_NOTIFICATION 0; the
                // column name serves as the failure message.
                assertEquals(kind, kind.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(kind)));
            }
        }
    }

    @Test
    public void copiesRegistersAndSetsEachKindOfSound() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the actual one.
        try (PodcastServer server = new PodcastServer(0)) {
            server.serve("/episodes/tone.mp3", 200, "audio/mpeg", AUDIO);
            assertSet(new AudioItem("Tone", server.url("/episodes/tone.mp3")), RingtoneManager.TYPE_RINGTONE,
                    Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        }
        assertSet(new AudioItem("Bell", localFile.getAbsolutePath()), RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSet(new AudioItem("Bell", "file://" + localFile.getAbsolutePath()), RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamOrMissingAudioIsAnError() throws Exception {
        AudioItem live = new AudioItem("Radio", localFile.getAbsolutePath());
        // The file exists, so only the live-stream source can cause the ERROR reply.
        live.source = AudioItem.Source.LIVE_STREAM;
        assertEquals(PREFIX + "ERROR", start(live, RingtoneManager.TYPE_RINGTONE));
        assertEquals(PREFIX + "ERROR", start(new AudioItem("Gone", localFile.getPath() + ".gone"),
                RingtoneManager.TYPE_RINGTONE));
        // The failed copy leaves no entry behind.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // No default ringtone was ever set, because both runs failed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
