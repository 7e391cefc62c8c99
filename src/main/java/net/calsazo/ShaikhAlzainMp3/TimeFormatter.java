/*
 * Turns times into clock texts and byte counts into short size texts. formatTime reduces to
 * formatDuration, so both share one layout. The size methods leave the wording to the caller's
 * format string, filling it with texts from Android's Formatter.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on, for a time in milliseconds.
     */
    public static String formatTime(int millis) {
        // Negative times show as 0:00. Milliseconds are cut, not rounded, so 1999 gives "0:01".
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on, for a length in seconds.
     */
    public static String formatDuration(int seconds) {
        // For example, 3725 s gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125 s gives
        // "2:05". Locale.US keeps the digits ASCII.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills format's two arguments with the sizes of the bytes received and of the whole file.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills format's argument with the size of the bytes received.
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, so that files past 2 GB still fit an int progress bar.
     */
    public static int toProgressValue(long bytes) {
        // For example, 3 GB is 3145728 KB, well inside an int; the min only takes effect for
        // counts past about 2 TB.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
