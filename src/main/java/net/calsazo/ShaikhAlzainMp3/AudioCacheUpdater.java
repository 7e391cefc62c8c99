/*
 * Marks one downloaded episode in a named cache file, on a foreground IntentService thread. The
 * map comes from AudioCacheService's registry when the name is registered, otherwise from the
 * file, otherwise it starts empty. It is then marked and saved through AudioCacheSaver.write.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH,
 * for a download that finished after its cache file stopped being the current one. A map
 * registered under that name is updated too. Broadcasts SAVED, CANCELLED when no file is at PATH,
 * or ERROR, each with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.KEY");
        String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.PATH");
        // ERROR stays the outcome unless a later step sets another.
        String action = "net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.ERROR";
        if (!new File(path).exists()) {
            action = "net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            // A registered map is changed in place, so the live map and the saved file agree.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            try {
                if (cacheMap == null) {
                    cacheMap = AudioCacheLoader.read(this, filename);
                }
            } catch (FileNotFoundException e) {
                // With no file yet, an empty map with the default capacity is used, so this entry
                // starts a new file.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // A corrupt file is left untouched, and the request ends in ERROR.
                cacheMap = null;
            }
            if (cacheMap != null) {
                cacheMap.setFilePath(key, path);
                cacheMap.setCached(key, true);
                // The status is set last, so a status listener on a registered map sees the path
                // and the completed flag already in place.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (AudioCacheSaver.write(this, filename, cacheMap)) {
                    action = "net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.SAVED";
                }
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the file name back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
