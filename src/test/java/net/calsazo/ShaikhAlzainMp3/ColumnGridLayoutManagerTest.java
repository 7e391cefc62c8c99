/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView's width, with
 * Robolectric qualifiers setting the screen's orientation and size. Each manager starts at 3
 * columns. In landscape, a 2400 px wide view gives 4; in portrait the count stays at 3. A view
 * with no width yet keeps 3 until a later layout pass and a global layout callback make the
 * manager compute again.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * layout sets the width directly, with no parent and no measure pass.
     */
    private RecyclerView recyclerView(int width) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, 100);
        return view;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksColumnWidthNearestTheScreenThird() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        manager.onAttachedToWindow(recyclerView(2400));
        assertEquals(4, manager.getSpanCount());
        // attached again, it starts over from the initial count
        manager.onAttachedToWindow(recyclerView(2400));
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheInitialCount() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        // The view is just as wide as in landscape, so only the orientation keeps the count at 3.
        manager.onAttachedToWindow(recyclerView(2400));
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void recomputesOnceTheViewIsLaidOut() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // The view has not been laid out, so its width is still zero and the initial count stays.
        assertEquals(3, manager.getSpanCount());
        view.layout(0, 0, 2400, 100);
        // Nothing draws the view in this test, so the global layout callback is dispatched by
        // hand.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }
}
