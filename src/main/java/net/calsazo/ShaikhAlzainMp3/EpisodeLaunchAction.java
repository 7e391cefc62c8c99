/*
 * Wraps startActivity for a prepared intent in a Runnable, so the launch can be handed off and run
 * later from the given activity.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens an episode screen from the list. AdLoader runs it once any ad in front of it is done.
 */
public class EpisodeLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public EpisodeLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
