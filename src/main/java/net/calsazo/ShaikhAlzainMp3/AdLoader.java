/*
 * Gives screens the ad calls they make while showing no ads: actions run at once, the content ad
 * slot is hidden, and the refresh and stop calls do nothing.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reachable here, so no ad is ever loaded or shown.
 * Actions that would wait for an interstitial ad run at once.
 */
public final class AdLoader {

    /**
     * No instances; every member is static.
     */
    private AdLoader() {
    }

    /**
     * Runs the action straight away, as the ad service does when it has no ad to show first.
     */
    public static void launchWithAd(Activity activity, Runnable action) {
        // Runs on the caller's thread before this method returns.
        action.run();
    }

    /**
     * The content ad slot stays empty and takes no room.
     */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
