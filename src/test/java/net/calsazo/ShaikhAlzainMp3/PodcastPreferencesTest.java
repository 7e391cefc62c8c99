/*
 * Checks with Robolectric that the preferences screen opens with a titled toolbar that has a
 * navigation icon. It then checks that the play-mode list starts at stream, and that both its
 * summary and PodcastPreferences.getDefaultPlayMode follow a change of value. Last, selecting the
 * home item must finish the activity.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsTitledToolbarAndPlayModeThatFollowsChanges() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // before it is looked up below.
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(StreamingMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals("[Stream, Download]", java.util.Arrays.toString(playMode.getEntries()));

        // This one call is all the next two assertions rely on: both the shown summary and the
        // mode read back from the activity must change with it.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(StreamingMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the menu id that the toolbar's navigation (up) button sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
