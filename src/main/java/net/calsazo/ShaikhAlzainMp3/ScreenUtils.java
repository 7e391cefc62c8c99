/*
 * Reads the orientation and width from the context's current resources, so both answers follow
 * configuration changes such as rotation.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen the app is shown on.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Only landscape gives true; portrait, square or undefined orientations all give false.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
