/*
 * Saves a registered cache map to its file from a foreground IntentService, one request at a time,
 * and tells local listeners the outcome. write and foregroundNotification are shared with
 * AudioCacheUpdater, which saves the same kind of file. The map is looked up by file name when the
 * request is handled, so the map registered at that moment is the one written.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder and broadcasts SAVED, CANCELLED when no map is registered under the
 * name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");
        // null means nothing is registered under this name, and the file is left as it is.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action;
        if (cacheMap == null) {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.CANCELLED";
        } else if (write(this, filename, cacheMap)) {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.SAVED";
        } else {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces the cache file filename with cacheMap; a failed write leaves the old file.
     */
    static boolean write(Context context, String filename, AudioCacheMap cacheMap) {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = null;
        try {
            // The JSON is built before the write starts, so a JSONException leaves out null and no
            // temporary file is opened or discarded.
            byte[] data = cacheMap.toJson().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(data);
            // finishWrite makes the new content replace the old file in one step. failWrite below
            // discards the partial file and keeps the old one.
            file.finishWrite(out);
            return true;
        } catch (IOException | JSONException e) {
            if (out != null) {
                file.failWrite(out);
            }
            return false;
        }
    }

    /**
     * The notification of a cache file service in the foreground, on the channel that
     * AudioCacheService, which starts these services, creates.
     */
    static Notification foregroundNotification(Context context) {
        // Both cache file services build this notification under their own ids. The ongoing flag
        // keeps the user from swiping it away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
