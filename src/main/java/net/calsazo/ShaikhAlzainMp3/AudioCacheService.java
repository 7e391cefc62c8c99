/*
 * Keeps an in-memory AudioCacheMap for the selected cache file, starts downloads and cache-file
 * saves and loads through other services, and turns their local broadcasts into AudioCache.*
 * broadcasts. Four inner receivers, registered in onCreate, handle downloader, saver, loader and
 * updater events and update the shared fields. Each started download raises a foreground
 * notification and is counted; matching finishes, cancels and errors lower the count, and at zero
 * the map is saved if changed and the notification dropped. A static registry keyed by file name
 * lets maps outlive an instance and be merged when caches switch.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection {
    private CacheConnection.StatusListener statusListener;
    /**
     * Incremented by startForegroundNotification and lowered by each finish, cancel or error
     * counted as this service's own. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground(true). Example: two started downloads give 2; the first
     * DOWNLOADED leaves 1, so the notification stays; the second brings it to 0 and removes it.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap belongs to, set through switchCache. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and startDownload stamps it on each request so downloader events
     * can be matched back to this file.
     */
    private String currentFileName = "";
    /**
     * Milliseconds from System.currentTimeMillis. hasChangesSinceSave is true only while the last
     * change is newer than the last confirmed save. Both start at zero, so a fresh instance sees
     * no changes until a status change or a load.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * File whose save is running. Saver broadcasts naming any other file are ignored, and
     * startSaver will not start a second save of the same file until this is cleared.
     */
    private String savingFileName;
    /**
     * File whose plain load is running. startLoad sets it, and a load, failure or cancel of that
     * file clears it; it also lets startLoad skip a repeated load of the same file.
     */
    private String loadingFileName;
    /**
     * Load that waits for the running save. Each saver outcome for that save starts it and clears
     * it, and startLoad or a finished load of the same name also clears it.
     */
    private String pendingFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcast;

    /**
     * Keys of downloads this service still waits on. The set is held as null rather than empty, so
     * every removal below sets it back to null once it empties.
     */
    private Set<String> pendingDownloads;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the outcome of a save started by startSaver. Each of SAVED, CANCELLED and ERROR
         * ends that save and then starts any load waiting in pendingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                // Only the save this service started counts, so a broadcast for another file
                // leaves the saving state alone.
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Recording the save time makes hasChangesSinceSave false until the next
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcastIntent);

                    // Clearing the name lets startSaver accept a new save for this file.
                    savingFileName = "";

                    // A load deferred through pendingFileName starts here, now that the save has
                    // finished.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Tracks downloads by their FROM_URI key. An event is handled when it belongs to the
         * current cache file or its key is already in cacheMap. The foreground count drops only
         * for keys that are current or pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the cache file name that startDownload sent. This tells
            // whether the download was requested for the map now in use.
            boolean isCurrent = (cacheFileName != null) && cacheFileName.equals(currentFileName);

            if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key pending so that its later DOWNLOADED, CANCELLED or ERROR is
                    // counted against activeDownloads.
                    addPending(key);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
                    broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
            }

            if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    // The current map records the file as cached and downloaded even when the
                    // download was stamped with another cache file, as long as the map already
                    // holds the key.
                    if (isCurrent || cacheMap.contains(key)) { 
                        String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH");

                        // add to cache, and set item status:
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", false);
                        // When the request asked for autoplay, the PendingIntent carried through
                        // the downloader is fired; one that was already cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because afterwards
                        // isPending would be false and the count would not drop.
                        boolean collapse = isCurrent || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // At zero, all counted downloads are over. Unsaved changes are written,
                        // and the foreground notification is removed together with the foreground
                        // state.
                        if (collapse) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater store it there
                    if (!isCurrent) {
                        String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH");

                        // The updater is started only when the file name, key and path are all
                        // non-empty; otherwise nothing is sent.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && 
                            key != null && !key.isEmpty() && 
                            path != null && !path.isEmpty()) {
    
                            Intent updaterIntent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the updater-specific ones are added. The
                                // later puts win on matching keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.KEY", key);
                            updaterIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PATH", path);
                
                            // startForegroundService lets the updater start even while the app is
                            // in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
                    long progressBytes = intent.getLongExtra("net.calsazo.ShaikhAlzainMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.ShaikhAlzainMp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH");
                    String filename = "";

                    // The notification shows only the last path segment. For example,
                    // "/storage/music/a.mp3" gives "a.mp3". With no slash, "dir\b.mp3" falls back
                    // to the backslash and gives "b.mp3". A path with neither separator is shown
                    // whole.
                    if (path != null) {
                        filename = path;
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }

                    // Byte counts are longs cast to int for NotificationCompat. The shared builder
                    // is reused, so the text set here stays on it for later builds.
                    Notification notification = getNotificationBuilder().setContentText(filename).
                        setProgress((int) totalBytes, (int) progressBytes, false).build();

                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
                    // Cancelled items stay in the map with status CANCELLED. Only keys that are
                    // current or pending here release the foreground count.
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the key; without one, the generic
                    // broadcastError is sent instead.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives the result of handing a download for another cache file to AudioCacheUpdater. A
         * key still pending here was not counted down by FileDownloaderReceiver, because the
         * current map did not hold it, so the count drops here instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a key that is still pending also
                    // lowers activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.KEY");

                // Cancel and error results only matter for keys still pending. They release the
                // foreground count without any broadcast.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.KEY");

                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles plain loads started by startLoad and merge loads started by loadAndMerge, told
         * apart by the MERGE_AND_DELETE extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge path: the map that the registry holds for filename absorbs the current
                    // map's items and becomes the current map. The source file is then deleted and
                    // retired.
                    if (intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;

                        if ((filename.length() > 0) && !filename.equals(currentFileName)) {
                            // If the registry holds no map for this file, nothing is merged,
                            // deleted or marked, and no LOADED broadcast is sent.
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

                            if (cache != null) {
                                if (cache != null) {
                                    // The loaded map takes over this service's callbacks before it
                                    // replaces cacheMap, so its later status changes and deletions
                                    // are broadcast from here.
                                    cache.fileDeleteCallback = deleteCallback;
                                    cache.statusListener = statusCallback;
                                    if ((cache != cacheMap) && (cacheMap != null)) {
                                        cache.mergeFrom(cacheMap);
                                    }

                                    cacheMap = cache;
                                    // The merged map is registered under the current file name,
                                    // not under the name of the merged file.
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                                    loaded = true;
                                }

                                // delete the merged cache file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // Deletion runs through FileDeleteTask, and its result is ignored;
                                // a file that does not exist is simply skipped.
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        });
                                    deleteTask.execute(path);
                                }

                                // Marking the file as not found stops loadAndMerge from requesting
                                // it again. Dropping its registry entry keeps getCacheMap from
                                // returning the merged map under the old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (loaded) {
                            // Recording a change makes the next saveIfChanged write the merged map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // A plain load is applied only if the file is still the selected one. With
                        // load set to true, switchCache merges the in-memory map into the
                        // registered one when they differ.
                        switchCache(filename, true);

                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // The freshly loaded map counts as changed, so the next saveIfChanged
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                // For a merge load, a missing file is marked so that loadAndMerge will not ask for
                // it again, and no error is broadcast.
                if (intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

                // Errors in merge loads are ignored; only the plain load in progress reports one.
                if (!intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Declared before cacheMap because field initializers run in textual order: the cacheMap
     * initializer below reads this field, which would still be null if it came later. A failed
     * deletion is reported as an ERROR broadcast carrying a formatted message with the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
            @Override
            public void onFileDeleted(final String key, final String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Its status listener cannot be set here, since statusCallback is declared further down;
     * onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change in the current map stamps lastChangeTime, so saveIfChanged will write
     * the map. The change is also rebroadcast as STATUS_CHANGE with the enum name and key, before
     * it reaches the optional statusListener.
     */
    private CacheConnection.StatusListener statusCallback = new CacheConnection.StatusListener() {
            // AudioCache changes:

            @Override
            public void onStatusChanged(final String key, final CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.STATUS", status.name());
                broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILE", key);
                localBroadcast.sendBroadcast(broadcastIntent);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Makes filename's map the current one. A registered map is reused, gets this service's
     * callbacks and, when load is true, absorbs the old map's items. With no registered map, an
     * empty one is registered and a load of the file is started; its LOADED broadcast, if the file
     * is still current, calls back here with load set to true.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);

            startLoad(filename);
        } else {
            cache.fileDeleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            if (load && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        // Set in both branches, so LOADED and downloader events for this file are recognized as
        // current.
        currentFileName = filename;
    }

    /**
     * Static, so maps survive a destroyed service instance and are shared by name. The
     * ConcurrentHashMap is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // global cache map registry

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry instead, since ConcurrentHashMap rejects null values. Null or
     * empty names are ignored.
     */
    public static void registerCacheMap(final String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the persisted flag "notfound_" plus the file name from the private AudioCacheService
     * preferences. Returns false for a null or empty name or an unset flag.
     */
    private static boolean isNotFound(Context context, final String filename) {
        // set once a cache file was merged or found missing
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Writes the same flag with apply, which returns at once and stores it asynchronously. Nothing
     * in this class ever clears the flag.
     */
    private static void markNotFound(Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false when the set is null or the key is null.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Creates the set lazily; adding a key that is already present leaves the ArraySet unchanged.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Every AudioCacheMap created in this class is built with this size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With a live instance, the save check runs directly. Otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED, so it saves only when hasChangesSinceSave is true.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Built once on the audio_cache channel and then reused, so callers only change its text and
     * progress. It is ongoing, alerts only once, and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // counts the downloads holding the foreground notification
        activeDownloads++;
        // Calling startForeground again for a second download just replaces the notification under
        // the same id; activeDownloads records how many downloads share it.
        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by startDownload instead of starting a download when the cached file already exists on
     * disk.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
        broadcastIntent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }


    // Service
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, and the builder's audio_cache
        // channel id relies on this one. It has low importance, is hidden on the lock screen, and
        // uses no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map. This only replaces a null map or the
        // shared EMPTY map, then attaches the status callback that the initializer could not.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent
        // within this process reach it; onDestroy unregisters all four.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Starting with no save in progress lets the first startSaver call go through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further broadcast reaches the service while it tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved changes are handed to the saver before cacheMap is released.
        saveIfChanged();
        // detach the callbacks from the cache map:
        if (cacheMap != null) {
            // The map may stay in the static registry and be picked up by a later instance, which
            // sets its own callbacks in switchCache.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each binding client a ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must be non-null and carry an action. Each recognized action reads its own
        // extras; SET_ITEM, START and unknown actions do nothing.
        String action = intent.getAction();

        if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

            // A missing name falls back to the current file. If there is none either, startSaver
            // receives the empty or null name and does nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }

            // Without ONLY_IF_CHANGED, the save always starts; with it, the save starts only when
            // there are changes since the last confirmed save.
            if (!intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                startSave(filename);
            }
        } else if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }

            // startLoad likewise ignores an empty name and skips a load already running for the
            // same file.
            startLoad(filename);
        } else if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
            deleteCache(key);
        }

        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // AudioCache
    public final boolean containsItem(final String key) {
        // This and the other thin accessors delegate to cacheMap. When the map is null, as it is
        // after onDestroy, they return false, an empty string, CacheItem.empty(), NONE or -1.
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    public final String getFilePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        } else {
            return "";
        }
    }

    public final void selectCache(String filename) {
        // A non-empty name is required, and the same name is a no-op. With no current file,
        // switchCache may merge the present map into the target. Otherwise the current map is
        // registered and saved first, and the target is taken as stored, without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() == 0)) {
                    switchCache(filename, true);
                    return;
                }

                saveCurrent();
            }

            // With no map at all, the switch happens directly, without saving anything.
            switchCache(filename, false);
        }
    }

    public final void loadAndMerge(String filename) {
        // merge only if requested filename is not current, and it was not marked as not found earlier
        if ((filename.length() > 0) && 
            !isNotFound(AudioCacheService.this, filename) &&
            !filename.equals(currentFileName)) {

            // The loader runs with MERGE_AND_DELETE, so its result is handled in the merge branch
            // of AudioCacheLoaderReceiver.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean deleteCache(final String key) {
        // Returns false, doing nothing, unless a map exists, the key is non-empty, NetworkPolicy
        // allows it and the item is flagged as cached.
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && NetworkPolicy.isAllowed()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);

                if ((path != null) && (path.length() > 0)) {
                    // An existing file is deleted asynchronously, and the item is reset only on
                    // success. A file that is already gone resets the item at once, without a
                    // DELETED broadcast.
                    if (new File(path).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }

                // True means the request was accepted, not that the file is already gone. It is
                // also returned when no path is recorded.
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(final String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public final int getProgress(final String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        } else {
            return -1; // unknown
        }
    }

    public final void setProgress(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(final String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(final String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sets only the cached flag; the item's status is left as it is.
     */
    public final void setCompleted(final String key, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setCached(key, complete);
        }
    }

    /**
     * Short form with no overwrite and no autoplay intent.
     */
    public final boolean download(final String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight returns true without a second request, notification or count.
        if (isPending(key)) {
            return true;
        }

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // With overwrite set, an existing file is not reused. A cached flag whose file is
            // missing falls through to a new download.
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                File file = new File(path);

                // The download is skipped only when the file is still on disk; in that case the
                // status becomes READY and ALREADY_IN_CACHE is broadcast.
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, path);
                    return true; // already cached
                }
            }

            // Returns false before any status change when NetworkPolicy forbids downloading.
            if (!NetworkPolicy.isAllowed()) {
                return false;
            }

            // QUEUED is set before the downloader starts, so cancelDownload can already act on
            // this key.
            cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

            File folder = new File(cacheMap.getCacheDirectory());
            // Ensures that the cache directory exists. The result is ignored, since mkdirs also
            // returns false when the directory already exists.
            folder.mkdirs();

            // A fresh path is created and recorded for the key, and the intent reads it back from
            // the map.
            final String path = cacheMap.createFilePath(key);

            cacheMap.setFilePath(key, path);

            // Captured now so that the downloader's events carry the cache file this request was
            // made for; FileDownloaderReceiver compares that name with currentFileName.
            final String filename = currentFileName;

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TO_PATH", cacheMap.getFilePath(key));
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", autoplay);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.OVERWRITE", false);
        
            ArrayList<String> types = new ArrayList<>();
            types.add("text/html");
            intent.putStringArrayListExtra("net.calsazo.ShaikhAlzainMp3.extra.UNACCEPTABLE_MIME_TYPES", types);
        
            // The foreground notification is raised and counted only for a download that starts.
            NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
            Notification notification = builder.build();
            startForegroundNotification(notification);

            startService(intent);

            // Marking the key pending makes a repeated request return early and lets the finish
            // broadcast count this download down.
            addPending(key);
        
            return true;
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast later
     * updates the status, the pending keys and the count.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheState status = cacheMap.getStatus(key);

                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", key);
                    intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    private void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name, unless that same file is already loading. The
     * result arrives in AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0)) {

            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName, but only when something has changed since the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the map before saving, so it stays reachable by name once selectCache switches
     * away from it.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        startSave(currentFileName);
    }

    /**
     * The parameter shadows the cacheMap field. The method registers that map under filename,
     * records the running save and starts AudioCacheSaver as a foreground service. A save already
     * running for the same file is not started again, and an empty name or null map does nothing.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cacheMap != null) && !filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME", filename);
                savingFileName = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * The comparison is strict, so a change made in the same millisecond as the recorded save does
     * not count.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
}
