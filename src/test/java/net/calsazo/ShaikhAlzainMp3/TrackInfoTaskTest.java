/*
 * Runs RemoteTrackInfoTask and LiveTrackInfoTask, collects their callbacks in lists and pumps the
 * main looper until the first report arrives. When the metadata of a remote file can't be read,
 * the remote task must report null. When the server sends audio where the live task expects a
 * status page, it must report a message with state -3 and then the ShoutcastInfo.empty() instance.
 */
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
        // The assertion fails with "no report" instead of letting a caller index an empty list.
        long end = System.currentTimeMillis() + 10000;
        while (reports.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no report", !reports.isEmpty());
    }

    @Test
    public void anUnreadableRemoteFileGivesNoTrackInfo() throws Exception {
        String broken = "http://localhost:18235/episodes/2.mp3";
        // The shadow retriever throws IllegalArgumentException when this exact source is set, so
        // no server has to listen on that port.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        List<Object> infos = new CopyOnWriteArrayList<>();
        new RemoteTrackInfoTask(new OnTrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // String.valueOf turns a null report into the text "null", which is what the
                // assertion below expects.
                infos.add(String.valueOf(trackInfo));
            }
        }).execute(broken);
        await(infos);
        assertEquals("null", infos.get(0));
    }

    @Test
    public void aStreamInPlaceOfTheStatusPageIsReportedAsNoStatus() throws Exception {
        try (PodcastServer server = new PodcastServer(0)) {
            List<Object> reports = new CopyOnWriteArrayList<>();
            LiveTrackInfoTask.OnDialogListener listener = new LiveTrackInfoTask.OnDialogListener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                    reports.add(info);
                }

                @Override
                public void onMessage(String message, int state) {
                    // Joined as "state message", for example "-3 The station did not send its
                    // status".
                    reports.add(state + " " + message);
                }
            };
            // Only /7.html is served, with an audio content type and a short binary body in place
            // of a page; any other path gets the server's 404. The task is handed the root URL, so
            // it must reach /7.html on its own.
            server.serve("/7.html", 200, "audio/mpeg", new byte[]{(byte) 0xff, (byte) 0xfb, 0x50, 0});
            new LiveTrackInfoTask(RuntimeEnvironment.getApplication(), listener).execute(server.url("/"));
            await(reports);
            // Order matters: the message comes first and the empty info second. assertSame needs
            // the very instance that ShoutcastInfo.empty() returns, not an equal one.
            assertEquals("-3 The station did not send its status", reports.get(0));
            assertSame(ShoutcastInfo.empty(), reports.get(1));
        }
    }
}
