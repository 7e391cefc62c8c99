/*
 * Starts a stub podcast server, then has JUnit run the single test method start so that
 * Robolectric can host the app. start registers the app's bindable services, launches the launcher
 * screen, waits until its playlist has rows and prints the toolbar title and each visible row. The
 * server is serving the feed for the whole test run and closes when the try block ends. The
 * process exit code tells whether the test passed.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import net.calsazo.stubs.PodcastServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android would: the stub podcast server serves the
 * podcast's feed on loopback, the launcher screen starts, and once its playlist has arrived this
 * prints what the screen shows. Robolectric hosts an app only through its JUnit runner, so main
 * hands this class to that runner.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result;
        try (PodcastServer server = new PodcastServer(PodcastServer.PORT)) {
            server.setTitle("Shaikh Alzain");
            server.addEpisode("Episode 1", "The first episode", "Mon, 07 Dec 2026 10:00:00 +0000", 1800, new byte[4096]);
            server.addEpisode("Episode 2", "The second episode", "Mon, 14 Dec 2026 10:00:00 +0000", 2400, new byte[4096]);
            // Request.method selects only start, which the RunWith runner executes inside its
            // Android environment.
            result = new JUnitCore().run(Request.method(AppHost.class, "start"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("The stub podcast server could not start", e);
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 when start passed and 1 when it failed; the traces of any failures were
        // printed just before.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // The order of the bindable calls follows ServiceHost's rule that a service which binds
        // another on creation is registered after it. Both are registered before the screen is
        // built, so the binds it makes at creation connect.
        ServiceHost services = new ServiceHost(RuntimeEnvironment.getApplication())
                .bindable(AudioCacheService.class, "net.calsazo.ShaikhAlzainMp3.AudioCache.action.START")
                .bindable(AudioService.class, "net.calsazo.ShaikhAlzainMp3.audio.action.START",
                        "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY");
        Podcast15235 screen = Robolectric.buildActivity(Podcast15235.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The playlist manager fetches the feed on its own thread
        services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        // A RecyclerView creates row views only when it is laid out, so it is measured and laid
        // out at 1080 by 1920 pixels. Only the rows that fit in that height become children and
        // are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title_text)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
    }
}
