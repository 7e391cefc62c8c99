package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import net.calsazo.stubs.PodcastServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Runs the main looper until the task has reported, for at most ten seconds.
     */
    private static void await(List<?> reports) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (reports.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no report", !reports.isEmpty());
    }

    @Test
    public void readsTagsOfRemoteFileOrNoneWhenUnreadable() throws Exception {
        String url = "http://localhost:18235/episodes/1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lessons");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Shaikh");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        List<String[]> tags = new CopyOnWriteArrayList<>();
        new RemoteTrackInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoFound(String title, String album, String artist, String year) {
                tags.add(new String[]{title, album, artist, year});
            }
        }).execute(url);
        await(tags);
        assertArrayEquals(new String[]{"Dawn", "Lessons", "Shaikh", "2019"}, tags.get(0));

        String broken = "http://localhost:18235/episodes/2.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        List<Object> infos = new CopyOnWriteArrayList<>();
        new RemoteTrackInfoTask(new OnTrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                infos.add(String.valueOf(trackInfo));
            }
        }).execute(broken);
        await(infos);
        assertEquals("null", infos.get(0));
    }

    @Test
    public void readsStationStatusPageBesideTheStream() throws Exception {
        try (PodcastServer server = new PodcastServer(0)) {
            server.serve("/7.html", 200, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Tafsir &amp; Hadith, part 2</body></html>");
            List<ShoutcastInfo> infos = new CopyOnWriteArrayList<>();
            new LiveTrackInfoTask(new LiveTrackInfoTask.Callback() {
                @Override
                public void onTrackInfoFound(ShoutcastInfo info) {
                    infos.add(info);
                }
            }).execute(server.url("/;stream.mp3"));
            await(infos);
            ShoutcastInfo info = infos.get(0);
            assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{info.currentListeners, info.online,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
            assertEquals("Tafsir & Hadith, part 2", info.getName());
        }
    }

    @Test
    public void reportsMissingOrBadStatusPageAsFailureState() throws Exception {
        try (PodcastServer server = new PodcastServer(0)) {
            List<Object> reports = new CopyOnWriteArrayList<>();
            LiveTrackInfoTask.OnDialogListener listener = new LiveTrackInfoTask.OnDialogListener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                    reports.add(info);
                }

                @Override
                public void onMessage(String message, int state) {
                    reports.add(state + " " + message);
                }
            };
            new LiveTrackInfoTask(RuntimeEnvironment.getApplication(), listener).execute(server.url("/"));
            await(reports);
            assertEquals("-1 Unable to reach the station", reports.get(0));
            assertSame(ShoutcastInfo.empty(), reports.get(1));

            reports.clear();
            server.serve("/7.html", 200, "audio/mpeg", new byte[]{(byte) 0xff, (byte) 0xfb, 0x50, 0});
            new LiveTrackInfoTask(RuntimeEnvironment.getApplication(), listener).execute(server.url("/"));
            await(reports);
            assertEquals("-3 The station did not send its status", reports.get(0));
            assertSame(ShoutcastInfo.empty(), reports.get(1));
        }
    }
}
