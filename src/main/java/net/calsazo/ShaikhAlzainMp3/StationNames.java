/*
 * Links a station's index to its name in station_names and to the activity class at that index in
 * activity_000_classes. The two arrays must therefore stay in the same order.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;

/**
 * The names of the app's stations, one for each screen in activity_000_classes and in the same
 * order. A station's position there is also the slot of its theme colour.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The name of the station at index, the app's name for an index that names none.
     */
    public static String getStationName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        // With three names, index 2 gives names[2], while index 3 or -1 gives app_name.
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }

    /**
     * The theme colour slot of the screen, which is its station's index; -1 for a context that is
     * no station's screen.
     */
    public static int getThemeColor(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matching is on the simple class name alone, so a screen class must appear in the array
        // exactly under that name or it gets -1.
        String name = context.getClass().getSimpleName();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
