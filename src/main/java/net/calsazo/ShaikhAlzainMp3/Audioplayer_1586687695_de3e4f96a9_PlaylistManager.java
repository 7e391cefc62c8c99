/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through Playlist.PlaylistLoader and rejects it if it is too old. EXPAND builds
 * a new playlist from the current one plus string-array resources and may then save it. SAVE
 * writes the current playlist. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static queries can read the latest status from any context, while the
 * current playlist lives in a static field shared across instances.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads a playlist in a separate thread.
 */
public class Audioplayer_1586687695_de3e4f96a9_PlaylistManager extends IntentService {
    // Properties
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so they report whatever status was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives between instances and is visible to the package through
     * getPlaylist/setPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    // Constants
    private static final String ACTION_PREFIX =
            "net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687695_de3e4f96a9.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_FILE_KEY =
            "net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687695_de3e4f96a9.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * 86,400,000 ms, the default maximum age when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

    public Audioplayer_1586687695_de3e4f96a9_PlaylistManager() {
        super("Audioplayer_1586687695_de3e4f96a9_PlaylistManager");
    }

    //region ACCESSORS
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together, so in-process reads and the static
        // getStatus agree.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        // An expand counts as loading, and isSaving counts it as saving too, so during EXPANDING
        // both return true.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p;
        p  = ctx.getSharedPreferences(
                PREF_FILE_KEY,
                Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        if (p != null && p.contains(STATUS_KEY)){
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p;
        p  = getSharedPreferences(
                PREF_FILE_KEY,
                Context.MODE_PRIVATE);
        if (p != null){
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                e.commit();
            }
        }
    }

    //endregion

    //region LIFECYCLE METHODS
    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcaster instance
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once, even while the worker thread is busy with an earlier intent.
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If loading stop loading
                if(loader != null) {
                    // Marks the active loader cancelled; loadPlaylist then sets no status for it
                    // and onHandleIntent reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // if expanding,stop expanding
                if(expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop loading if that is in progress
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop expanding if that is in progress
        if(expander != null &&  (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    //endregion

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, packageContext,
                Audioplayer_1586687695_de3e4f96a9_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, because that check runs only when
        // maxAgeMS > 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;

    }

    /**
     * A notification is broadcast when a playlist has been saved. The filename will be
     * available as EXTRA_FILENAME.
     *
     * @param filename Filename of a saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends notification of unsuccessful operation. Status, filename or playlistId
     * are attached to intent together with associated extra.
     *
     * @param filename the filename for the operation. Can be null unless known
     * @param playlistId Id of the playlist. Can be null unless known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Status
        i.putExtra(EXTRA_STATUS, status.name());
        // Filename
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        // Playlist id
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns the loaded playlist only when the load succeeds and the file is fresh; otherwise it
     * returns null and leaves a status behind. Example: maxAgeMS = 86,400,000 and a file modified
     * 25 hours ago gives now - modified = 90,000,000, which is greater, so the status becomes
     * STALE and null is returned. A timestamp in the future (a negative difference) is also
     * treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist p = null;
        // Replacing the field lets onStartCommand and onDestroy cancel this particular load.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The time is taken before loading, so the length of the load itself does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long modified = loader.timestamp;
                    boolean staleFile = (now - modified) > maxAgeMS;
                    if(maxAgeMS > 0 && (now - modified < 0 || staleFile)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (IOException e) {
                // A missing file is reported as NOT_FOUND; any other I/O failure becomes
                // ERROR_LOADING.
                if(e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }

        return p;
    }

    /**
     * A null or empty filename, a null playlist or an IOException leads to ERROR_SAVING plus an
     * error broadcast; on success the status is SAVED and a saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written, which is why onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        else {
            error = true;
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                // Preconditions
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result, so a playlist that finished loading
                // is still discarded after a cancel. The expander field may still hold one from an
                // earlier expand in this instance.
                if(cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null){
                    // Finish by broadcasting successful load
                    if(playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getPlaylist see the new one.
                        setPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // tells the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean error = false;
                Playlist pl = getPlaylist();
                if (pl != null) {
                    String playlistId = pl.id;
                    Playlist expandedPlaylist = null;

                    // Absent ids read as 0, which getStringArray cannot resolve, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still yields true; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if(pl != null) {
                        Resources res = getResources();
                        // Preconditions
                        if (res != null) {
                            // The expander starts with the source playlist's id and title.
                            expander = new Playlist.PlaylistExpander(pl.id,
                                    pl.title);

                            if (expander != null) {
                                // Retrieve arrays from resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist carries over the source playlist's
                                // author, image, category and description.
                                expander.author = pl.author;
                                expander.imageUrl = pl.imageUrl;
                                expander.category = pl.category;
                                expander.description = pl.description;

                                // The four arrays are passed together to addTracks and the built
                                // playlist becomes the expanded result.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, so a playlist built during a cancel
                    // is neither stored nor broadcast.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        // The order is: notify AudioService, store the playlist as current,
                        // broadcast, then optionally save. Saving moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast expanded playlist
                        if(expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        if(save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand leads to ERROR_EXPANDING with a broadcast that
                    // carries neither filename nor id.
                    error = true;
                }

                if(error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }
}
