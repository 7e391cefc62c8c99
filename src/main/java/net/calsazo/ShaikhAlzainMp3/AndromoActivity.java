/*
 * Gives every screen one creation sequence. The subclass's layout is set, its toolbar becomes the
 * support action bar, and an up button appears when a parent is reachable. The status bar may take
 * the theme's dark colour, and a one-off delayed ad callback is scheduled. Up navigation in
 * onOptionsItemSelected uses the subclass's answers to isDetailActivity and
 * getParentClassNamesArray, and ParentChecker lets a subclass derive isParentReachable from the
 * same names.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A subclass supplies its layout through setContentView(); the
 * toolbar in it becomes the action bar, with an up button when a parent screen is reachable.
 * The content ad slot is loaded once more shortly after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before onDelayedAdLoad runs, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    protected Toolbar toolbar;

    /**
     * A Handler built with no looper binds to the thread that constructs the screen, so the
     * delayed ad load runs on that thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout, which holds a toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen returns to the screen it was opened from when its up button is pressed.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Simple class names of the screens that this one may go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours the status bar itself, with the theme's dark primary colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up. A disabled or missing toolbar
        // leaves toolbar null, and no action bar is set from it.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The action bar comes from setSupportActionBar above. It is null when none was set and
        // the theme gives none, and then no up button is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
        // Removed again in onDestroy, so the callback never runs for a destroyed screen.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The screen has no artwork to take a palette from, so the toolbar's swatch is the theme's
     * primary colour, with no dark swatch (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so subclasses can colour views they
        // created in onCreate.
        onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    private int themeColor(int attr) {
        TypedArray values = obtainStyledAttributes(new int[]{attr});
        // Returns -1 when the theme does not define the attribute.
        int color = values.getColor(0, -1);
        // The TypedArray goes back to the pool and must not be read after this.
        values.recycle();
        return color;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the colours of the toolbar, -1 for a swatch that is missing.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
    }

    /**
     * Called a moment after the screen is created, when the ad service may have an ad ready.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes building the options menu that the subclass inflated.
     *
     * @return whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Not an override: it takes the subclass's inflater and flag, and ignores the base
        // method's result, so showMenu alone decides.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * Up returns to the previous screen from a detail screen, and otherwise opens the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // For example, a screen that is not a detail screen and has the parent Home starts the
            // package's Home class with CLEAR_TOP. That returns to an existing Home and closes the
            // screens above it. Only the first parent name is used.
            if (!isDetailActivity() && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, getPackageName() + "." + parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishes in every case, so a detail screen, or a screen with no parents, returns to
            // whatever screen lies below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen has a parent screen in this app to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parents is a screen class other than its own, in the
         * app's package or in its sub-package variantPackage.
         */
        public boolean isReachable(AndromoActivity activity, String variantPackage) {
            String base = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                // For example, with package p, variantPackage v and name Home, it tries p.Home and
                // then p.v.Home.
                for (String className : new String[]{base + name, base + variantPackage + "." + name}) {
                    try {
                        Class<?> parent = Class.forName(className);
                        // A class that is the screen itself, or is not one of these screens, does
                        // not count, and the search goes on to the next name.
                        if (parent != activity.getClass() && AndromoActivity.class.isAssignableFrom(parent)) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
