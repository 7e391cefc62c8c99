/*
 * Runs playlist load, expand and save jobs in the background, one job per start intent, with the
 * intent's action choosing the job, and reports each outcome through local broadcasts. Each job
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * the static helpers can answer status queries from other components without a reference to the
 * service. The loaded or expanded playlist is kept in a static field, and expand and save jobs
 * work on whatever that field holds, so a load or setCurrentPlaylist must come first. A cancel
 * intent is acted on at once in onStartCommand, which flags the loader and expander that the
 * worker thread checks.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued intent to onHandleIntent on a single worker thread, one at a
 * time, so load, expand and save jobs never overlap inside one service instance.
 */
public class Audio314232_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the last status under KEY_STATUS; saveStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager";
    /**
     * Only the error broadcast is built from this prefix, as BROADCAST_PREFIX + "ERROR"; the other
     * broadcast actions spell the full string out.
     */
    private static final String BROADCAST_PREFIX = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.broadcast.";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions, without the Audio314232 segment, so
     * senders and receivers must use these constants rather than building keys from
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance, which stops itself once its queue is
     * empty; the next EXPAND or SAVE job reads it from here.
     */
    private static Playlist currentPlaylist;

    public Audio314232_PlaylistManager() {
        super("Audio314232_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; if
     * the extra were left out, onHandleIntent would apply one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio314232_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Prefix shared by this service's action and broadcast names.
    public static String getActionPrefix() {
        return "net.calsazo.ShaikhAlzainMp3.Audio314232.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        // commit() writes synchronously, so the new status is stored before the broadcast that
        // usually follows a setStatus call.
        edit.commit();
    }

    /**
     * Keeps the field, which broadcasts read, and the stored copy, which the static queries read,
     * in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is fresh enough; otherwise it returns null. If the loader was cancelled, the status
     * stays LOADING, and the caller's cancel check then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so age is measured from the start of the job.
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, age
            // 90000000 exceeds the limit and gives STALE; a timestamp in the future gives a
            // negative age, which is also STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else if (this.loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING plus an
        // error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The broadcast is sent only after SAVED is stored, so a receiver that calls
                // readStatus sees SAVED.
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so every caller must call setStatus
        // first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, not the field, so any component with a context can
     * call them without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a save in progress is not abandoned;
        // otherwise a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist expanded;
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing file name fails before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // The cancel check comes first, so a cancelled load reports CANCELLED_LOADING even
                // if loadPlaylist left another status.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded == null) {
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpanding = false;
                    // Each resource id must name a string array; getStringArray throws
                    // Resources.NotFoundException for an id that does not, including the default
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Save-after-expand is read only when the name is not empty; a null name
                    // passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else {
                        if (playlist == null || (resources = getResources()) == null) {
                            expanded = null;
                        } else {
                            // The expander starts from the current playlist's id and title, takes
                            // its author, category, image and description, and gets its tracks
                            // from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    // This is checked after build() returns, because cancel() can be called from
                    // the main thread while the expansion runs.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so a later SAVE job or getCurrentPlaylist call sees it.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after EXPANDED is broadcast and then sends its own SAVED
                        // or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and sends the SAVED or error broadcast itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job that is running on the worker thread; stopSelf() then stops the service, which
        // leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, the cancel intent included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
