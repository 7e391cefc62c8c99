/*
 * Works in two steps that share the state field. doInBackground derives the status page address,
 * reads at most 4096 bytes and parses them, setting a negative state on failure. onPostExecute
 * reads that state to decide whether a message comes before the info. The state starts at 0 and is
 * only ever set to a failure value, so a success sends no message.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the Shoutcast server that sends a live stream, given the
 * stream's address, and reads it into a ShoutcastInfo. The page's body holds seven values split by
 * commas: current listeners, stream status, peak listeners, maximum listeners, unique listeners,
 * bitrate and the song title. Without a page the listener gets ShoutcastInfo.empty(); an
 * OnDialogListener first gets a message and a negative state that says why.
 */
public class LiveTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * The server could not be reached or had no status page.
     */
    public static final int STATE_UNREACHABLE = -1;
    /**
     * The server's answer is not a status page.
     */
    public static final int STATE_NO_STATUS = -3;

    /**
     * Six counts of 1 to 9 digits each, so every one fits an int, then the title up to the last
     * </body>; DOTALL lets the title span lines. Example: <body>3,1,10,100,7,128,Talk</body> gives
     * 3, 1, 10, 100, 7 and 128 with the title Talk.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Used for both the connect and the read, so a silent server fails after about 15 seconds at
     * each stage.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Callback {
        void onTrackInfoFound(ShoutcastInfo info);
    }

    public interface OnDialogListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * A message for the user; a negative state tells of a failure.
         */
        void onMessage(String message, int state);
    }

    private final Context context;
    private final Callback callback;
    private final OnDialogListener dialogListener;
    /**
     * Written by doInBackground and read by onPostExecute; 0 means no failure.
     */
    private int state;

    public LiveTrackInfoTask(Callback callback) {
        this(null, callback, null);
    }

    /**
     * The context gives the messages their text.
     */
    public LiveTrackInfoTask(Context context, OnDialogListener dialogListener) {
        this(context, null, dialogListener);
    }

    /**
     * The public constructors set exactly one of callback and dialogListener, which onPostExecute
     * relies on.
     */
    private LiveTrackInfoTask(Context context, Callback callback, OnDialogListener dialogListener) {
        this.context = context;
        this.callback = callback;
        this.dialogListener = dialogListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streams) {
        byte[] page = new byte[4096];
        int length = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streams[0]), "/7.html").openConnection();
            // The server sends its status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                // The page is short, and a stream sent in its place is not read to its end.
                for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; ) {
                    length += n;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // An HTTP error answer also lands here, as getInputStream throws an IOException for
            // it.
            state = STATE_UNREACHABLE;
            return ShoutcastInfo.empty();
        }
        // Bytes past the cap are never seen, so a page cut off before </body> does not match and
        // counts as no status.
        Matcher status = STATUS.matcher(new String(page, 0, length, StandardCharsets.UTF_8));
        if (!status.find()) {
            state = STATE_NO_STATUS;
            return ShoutcastInfo.empty();
        }
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            // Cannot overflow, as each group has at most nine digits.
            values[i] = Integer.parseInt(status.group(i + 1));
        }
        // The title is HTML text: entities such as &amp; stand for characters.
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                Html.fromHtml(status.group(7)).toString());
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Without a dialog listener the callback is the receiver; this is the one-argument
        // constructor's case.
        if (dialogListener == null) {
            callback.onTrackInfoFound(info);
            return;
        }
        if (state < 0) {
            // Each failure state maps to its own string resource; the context is needed only here.
            dialogListener.onMessage(context.getString(state == STATE_UNREACHABLE
                    ? R.string.station_unreachable : R.string.station_sent_no_status), state);
        }
        // The info is always delivered, ShoutcastInfo.empty() after a failure, and only after any
        // message.
        dialogListener.onShoutcastInfo(info);
    }
}
