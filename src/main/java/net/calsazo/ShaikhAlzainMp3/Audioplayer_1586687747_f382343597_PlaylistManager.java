/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent chooses the work by the intent's
 * action. Loading goes through loadPlaylist and its age check, expanding builds a new playlist
 * from the static currentPlaylist plus four string-array resources, and saving writes
 * currentPlaylist to a file. Every step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences, so other components can query it through the static getStatus helpers. Cancel
 * requests act in onStartCommand on the main thread, setting the shared cancelled flag and
 * cancelling the live loader or expander.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An asynchronous worker that takes care of loading, expanding, and saving Playlists.
 */
public class Audioplayer_1586687747_f382343597_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687747_f382343597.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
     * use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.";

    /**
     * SharedPreferences file holding the last status, so static callers can read it without a
     * reference to a running service instance.
     */
    private static final String PREFS_NAME = "net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687747_f382343597.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 hours in milliseconds (24*60*60*1000); it applies only when a load intent carries no
     * EXTRA_MAX_LOAD_AGE.
     */
    private static final long DEFAULT_MAX_LOAD_AGE = 86400000L;

    private static final String ACTION_LOAD       = ACTION_PREFIX   + "action.LOAD";
    private static final String ACTION_SAVE       = ACTION_PREFIX   + "action.SAVE";
    private static final String ACTION_EXPAND     = ACTION_PREFIX   + "action.EXPAND";
    private static final String ACTION_CANCEL     = ACTION_PREFIX   + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR      = BROADCAST_PREFIX  + "ERROR";

    private static final String EXTRA_FILENAME     = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS       = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_MAX_LOAD_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by all service instances: load and expand set it, and expand and
     * save read it.
     */
    static private Playlist currentPlaylist;  // do not use without first checking getStatus()

    /**
     * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1586687747_f382343597_PlaylistManager() {
        super("Audioplayer_1586687747_f382343597_PlaylistManager");
    }

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586687747_f382343597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_LOAD_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Returns a playlist only when the load succeeds and is fresh; otherwise it returns null and
     * leaves the reason in status. Example: with maxAgeMillis 86400000 and a save 2 hours old,
     * millisSinceSave is 7200000, so the result is FRESH; a save 30 hours old gives STALE and
     * null. A timestamp in the future gives a negative age, which also counts as STALE unless
     * maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled load returns null and leaves the status unchanged, which is LOADING
                // when called from onHandleIntent; a failed one sets ERROR_LOADING.
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long millisSinceSave = startTime - loader.timestamp;
                    if (maxAgeMillis <= 0L || millisSinceSave >= 0L && millisSinceSave <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any context
     * whether or not the service is running; a status never written yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The current status name goes with the broadcast so receivers can tell a cancel from a
     * failure; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after setStatus returns sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Needs a non-null playlist and a non-empty filename. Invalid arguments and an IOException
     * both end in ERROR_SAVING plus an error broadcast, while success gives SAVED plus a saved
     * broadcast. The loader field is replaced by a saving loader, which onDestroy leaves alone
     * while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, used for broadcast extras, and the persisted one, used by the
     * static queries, in step.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus(STATUS_KEY, value);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Tells whether "expand" function is currently in progress.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both predicates read the persisted status, so they show the latest write by whichever
     * instance made it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so destroying the service does not cut short a
        // save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so status queries see a
                // load underway at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour limit; an explicit 0 from
                // buildLoadIntent disables the limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_LOAD_AGE, DEFAULT_MAX_LOAD_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation may come from the flag, the loader, or an expander left over
                    // from an earlier expand in this instance; any of them turns the result into
                    // CANCELLED_LOADING.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a cancelled load.
                            localIntent.putExtra(EXTRA_STATUS,   status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Overwrites the status before broadcastError, so the broadcast carries
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // A null currentPlaylist skips the work and ends in ERROR_EXPANDING with no id or
                // filename.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here, so callers must
                    // supply all four ids.
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename never saves. A null filename can still request a save,
                    // which savePlaylist then reports as ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // its description, image, author and category, appends tracks built
                            // from the four parallel arrays, and builds the result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files        = res.getStringArray(filesResId);
                                String[] titles       = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description =       playlist.description;
                                playlistExpander.imageUrl    =       playlist.imageUrl;
                                playlistExpander.author      =       playlist.author;
                                playlistExpander.category    =       playlist.category;
                                newPlaylist = playlistExpander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel during building wins even if build() returned a playlist, so a
                    // cancelled result never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs in the same intent, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a unique
     * integer token representing the start request.
     *
     * @param intent The start Intent.
     * @return 	How the system should treat the service(START_STICKY etc.)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running instead of waiting behind it. The cancel intent is still queued by super
        // and does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
