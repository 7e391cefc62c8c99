/*
 * Runs each download request on one background thread, so requests wait their turn in order. The
 * main thread keeps the set of active addresses and stops the service once that set is empty.
 * onStartCommand either queues a new address or flags a cancel. download opens the connection,
 * checks the status and content type, copies the body into the temporary file in 16 KB blocks
 * while checking the cancel flag and broadcasting progress, and then renames the file onto the
 * target. Any IOException, cancellation included, deletes the temporary file and ends in CANCELLED
 * or ERROR, and a final post to the main thread removes the address from both sets.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time in the order asked. The body goes
 * to the temporary file beside TO_PATH (AudioCacheMap.getTempPath), which replaces TO_PATH once
 * complete. Reports by local broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0
 * when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the request's
 * extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). An answer
 * other than 2xx, or of a type among UNACCEPTABLE_MIME_TYPES (an html page instead of audio), is
 * an error. The CANCEL action stops the download of FROM_URI at its next block.
 */
public class FileDownloader extends Service {

    /**
     * This limit applies both to connecting and to each read, so a stalled server fails the
     * download after 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Addresses queued or downloading; used on the main thread only.
     */
    private final Set<String> active = new HashSet<>();
    /**
     * The main thread writes this set and the download thread reads it, which is why the set is
     * synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

        if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a queued or running address only sets a flag. The download thread sees
            // it before connecting or at its next block.
            if (active.contains(uri)) {
                cancelled.add(uri);
            } else {
                // nothing of it runs here (any more): the request is over all the same
                send(intent, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED");
                stopIfIdle();
            }
        } else if (active.add(uri)) {
            // A second request for an address that is already active skips this step and sends no
            // broadcast.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, uri);
                    // The sets are cleared back on the main thread, where active is read.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            active.remove(uri);
                            cancelled.remove(uri);
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        // The service is not restarted after its process is killed, so unfinished downloads are
        // simply lost.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (active.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, String uri) {
        File target = new File(request.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH"));
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A request that was cancelled while it waited in the queue never connects, and the
            // catch below turns it into CANCELLED.
            if (cancelled.contains(uri)) {
                throw new InterruptedIOException();
            }
            send(request, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADING");

            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, for example 404, becomes an error whose message includes
            // the code and the reason.
            if ((code < 200) || (code >= 300)) {
                throw new IOException(getString(R.string.error_http_status, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("net.calsazo.ShaikhAlzainMp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the comparison, so text/html; charset=UTF-8 is checked
            // as text/html.
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.error_unacceptable_type, type));
            }

            // getContentLength gives -1 when the length is unknown, and that is reported as 0.
            long total = Math.max(0, connection.getContentLength());
            long done = 0, reported = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (cancelled.contains(uri)) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // reported starts at 0, so the first block always sends progress. After that,
                    // at most one broadcast goes out every 500 ms.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = now;
                        Intent progress = reply(request, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PROGRESS_BYTES", done);
                        progress.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The target only appears once the whole body has been written, so a download that
            // stops partway never leaves a partial file under TO_PATH.
            if (!temp.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
            }
            send(request, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            // The InterruptedIOException from the cancel checks also lands here. The flag, not the
            // type of the exception, decides between CANCELLED and ERROR.
            if (cancelled.contains(uri)) {
                send(request, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED");
            } else {
                Intent error = reply(request, "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.ERROR");
                // Some IOExceptions carry no message, so their toString is sent instead.
                error.putExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE",
                        (e.getMessage() != null) ? e.getMessage() : e.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers match each broadcast to its request
        // by FROM_URI or TO_PATH.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void send(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }
}
