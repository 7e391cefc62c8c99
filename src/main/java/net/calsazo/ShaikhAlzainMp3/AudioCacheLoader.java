/*
 * Loads a cache file on the IntentService worker thread, one request at a time, and publishes the
 * result in two ways: the parsed map is registered with AudioCacheService, and a local broadcast
 * tells listeners the outcome. The MERGE_AND_DELETE flag is passed back untouched for the
 * receivers to act on.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");
        String action;
        try {
            // A map is registered only when read succeeds; on any failure nothing is registered.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The map of the cache file filename; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile reads the last version a finished write left, so a write that was cut short
        // does not show up here.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        // Read with the default capacity, so a file holding more entries than that loses its
        // oldest ones during reading.
        return AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8), AudioCacheService.defaultCacheSize());
    }
}
