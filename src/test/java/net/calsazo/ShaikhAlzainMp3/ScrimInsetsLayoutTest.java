/*
 * Draws each of three scrim-inset layouts into a 100x200 bitmap, first with no insets and then
 * after fitSystemWindows. The checks expect the insetForeground color to fill the four edge strips
 * and to leave the centre clear. Each layout is wrapped in a small subclass that reaches the
 * protected fitSystemWindows through the ScrimView interface, so one helper serves all three.
 */
package net.calsazo.ShaikhAlzainMp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    /**
     * Opaque red, the same value given to insetForeground below; getPixel returns full ARGB ints,
     * so the alpha byte must be part of the constant.
     */
    private static final int SCRIM = 0xFFFF0000;

    /**
     * The layout passed in must also implement ScrimView, because it is cast to it below.
     */
    private void assertScrimOverInsets(View layout) {
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // With no insets fitted yet, nothing is drawn, not even in what becomes the top strip.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));

        ((ScrimView) layout).fit(new Rect(10, 20, 5, 30));
        // Clears the first drawing so that only the second one is read.
        bitmap.eraseColor(Color.TRANSPARENT);
        layout.draw(new Canvas(bitmap));
        assertEquals(SCRIM, bitmap.getPixel(50, 5));     // top strip
        assertEquals(SCRIM, bitmap.getPixel(50, 185));   // bottom strip
        assertEquals(SCRIM, bitmap.getPixel(3, 100));    // left strip
        assertEquals(SCRIM, bitmap.getPixel(97, 100));   // right strip
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
    }

    interface ScrimView {
        void fit(Rect insets);
    }

    /**
     * Sets insetForeground the way a layout XML attribute would, so the color reaches the layout
     * through its constructor.
     */
    private static AttributeSet scrimAttributes() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
    }

    @Test
    public void eachLayoutDrawsItsScrimOverTheInsetStrips() {
        assertScrimOverInsets(new FrameScrim());
        assertScrimOverInsets(new LinearScrim());
        assertScrimOverInsets(new RelativeScrim());
    }

    static class FrameScrim extends ScrimInsetsFrameLayout implements ScrimView {
        FrameScrim() { super(RuntimeEnvironment.getApplication(), scrimAttributes()); }
        public void fit(Rect insets) { fitSystemWindows(insets); }
    }

    static class LinearScrim extends ScrimInsetsLinearLayout implements ScrimView {
        LinearScrim() { super(RuntimeEnvironment.getApplication(), scrimAttributes()); }
        public void fit(Rect insets) { fitSystemWindows(insets); }
    }

    static class RelativeScrim extends ScrimInsetsRelativeLayout implements ScrimView {
        RelativeScrim() { super(RuntimeEnvironment.getApplication(), scrimAttributes()); }
        public void fit(Rect insets) { fitSystemWindows(insets); }
    }
}
