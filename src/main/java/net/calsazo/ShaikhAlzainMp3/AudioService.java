/*
 * Runs the one MediaPlayer that plays tracks of a Playlist. It is driven by start intents carrying
 * PLAY, PAUSE, STOP, NEXT or PREVIOUS, and by bound screens calling its public methods. A PLAY for
 * a playlist it does not hold is parked in the pending fields, and the playlist manager is asked
 * through a PendingIntent to load it; the manager's static hooks hand the playlist back on the
 * main thread. play() resets the player, chooses a source (cached copy, stream, asset, resource or
 * file) and prepares asynchronously, and the prepared, completion and error listeners move
 * playbackState on. Every state change is copied into the playlist and the audio cache and
 * broadcast locally, and while playing a position broadcast repeats each second.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Player screens bind to it and send it the
 * actions below; it tells them what it does through local broadcasts (category DEFAULT).
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action strings handed out by the getters below so screens can build start intents.
     */
    private static final String ACTION_PLAY = "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.calsazo.ShaikhAlzainMp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.calsazo.ShaikhAlzainMp3.audio.action.STOP";
    private static final String ACTION_NEXT = "net.calsazo.ShaikhAlzainMp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.calsazo.ShaikhAlzainMp3.audio.action.PREVIOUS";

    /**
     * Extras read from a PLAY intent; TRACK_INDEX, PLAYER_TYPE and TITLE also go out on
     * broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "net.calsazo.ShaikhAlzainMp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.ShaikhAlzainMp3.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "net.calsazo.ShaikhAlzainMp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.calsazo.ShaikhAlzainMp3.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Local broadcast actions; send() adds CATEGORY_DEFAULT to each one.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.calsazo.ShaikhAlzainMp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.calsazo.ShaikhAlzainMp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.calsazo.ShaikhAlzainMp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.calsazo.ShaikhAlzainMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "net.calsazo.ShaikhAlzainMp3.broadcast.ERROR";

    /**
     * The running service, which the playlist managers' hooks reach on the main thread.
     */
    private static AudioService instance;

    /**
     * The kind of player screen that drives the service; it goes out with every state change.
     */
    public int playerType;
    /**
     * Set by a player screen right after it hands over a playlist.
     */
    public int playlistChangeReason;
    /**
     * Index of the track loaded in the player within the playlist, -1 before the first or when
     * the playlist does not hold it.
     */
    public int currentTrackIndex = -1;
    /**
     * Within this class it changes only through setState, which also copies it into the playlist
     * and broadcasts it.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Bound to the main looper, so the position updater and the static hooks' work run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next reset; position, duration and seek check it before
     * touching the player.
     */
    private boolean prepared;
    /**
     * Cleared by pause() during preparation so onPrepared does not start the track; play() and
     * resume() set it again.
     */
    private boolean playWhenReady = true;
    /**
     * Milliseconds to seek to once prepared; 0 or less starts from the beginning.
     */
    private int seekOnPrepared;
    /**
     * A remote item without a cached copy; it selects the STREAMING cache state over PLAYING.
     */
    private boolean streaming;
    /**
     * The track plays from the audio cache's copy.
     */
    private boolean playingCachedFile;

    // A PLAY for a playlist this service does not hold waits here until its manager loads it
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeek;
    /**
     * Kept after the load is sent so that onPlaylistExpanded can send it again.
     */
    private PendingIntent pendingLoadIntent;

    /**
     * Sends the position of the playing track once a second.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            send(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra("net.calsazo.ShaikhAlzainMp3.extra.FILE", currentItem.uri)
                    .putExtra("net.calsazo.ShaikhAlzainMp3.extra.SEEK_POSITION", getPosition()));
            // Re-posts itself; setState removes it before any new post, so only one chain runs and
            // it ends when the state leaves Playing.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * A playlist manager loaded a playlist from its saved file (on its worker thread). A PLAY
     * waiting for that playlist takes it and plays its track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because the hook is called from the manager's worker thread,
        // while the pending fields and the player are used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the waiting PLAY is taken; any other load, or a
                // load with no PLAY waiting, is ignored here.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before play() so a second load of the same playlist does not start
                    // the track again.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // Uses the index and seek stored from the PLAY, e.g. a PLAY with index 4 and
                    // seek 30000 that was parked starts track 4 at 30 s.
                    service.play(service.pendingTrackIndex, service.pendingSeek);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the given playlist. A PLAY still waiting for
     * that playlist, whose saved file could not be loaded, asks the manager to load it again: the
     * manager queues that load after saving the expanded playlist.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // pendingPlaylistId stays set, so the load that follows reaches
                    // onPlaylistLoaded and plays the parked track.
                    service.sendLoadIntent();
                }
            }
        });
    }

    /**
     * The audio cache, asked for the downloaded copy of a track before it is streamed.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, audioCacheService is null, and setDataSource and storeCacheState
            // then act as if nothing is cached.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static hooks find this service; until then their posts do
        // nothing.
        instance = this;
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek comes before start, so playback begins at the requested point; 0 skips
                // the seek.
                if (seekOnPrepared > 0) {
                    player.seekTo(seekOnPrepared);
                }
                // A PAUSE that came while preparing leaves the track paused at its start
                if (playWhenReady) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // advance picks the next index by the playlist's own rules; false ends playback
                // and the service.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                    play(playlist.getCurrentIndex(), 0);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.error_player, what, extra));
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Keeps the previous player type when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 marks a PLAY with no track chosen.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming another playlist, or arriving before any playlist is held, waits for
            // that playlist; a PLAY without an id uses the current one.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeek = seek;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // The title is broadcast at once so screens can show it while the playlist loads.
                sendNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                sendLoadIntent();
            } else if (playbackState == PlaybackState.Paused && index == currentTrackIndex
                    && playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                // Same index and same item while paused resumes from the paused point instead of
                // reloading; the item check covers a playlist whose order changed under that
                // index.
                resume();
            } else {
                // A PLAY with no track index starts the playlist where NEXT would
                if (index == -1 && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    index = playlist.getCurrentIndex();
                }
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT with no playlist is ignored; when advance reports no next track, playback
            // stops.
            if (playlist != null) {
                if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex(), 0);
                } else {
                    stop();
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A PREVIOUS that cannot move back leaves playback as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // The system will not recreate the service on its own after killing it; only a new start
        // intent brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; bound code reads the service through
        // it, as cacheConnection does for the cache.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The updater is removed before release, so it never reads a released player.
        unbindService(cacheConnection);
        handler.removeCallbacks(positionUpdater);
        player.release();
        // Cleared only if it still points here, so an older instance being destroyed cannot clear
        // a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist's track at index into the player and starts it once prepared, at seek
     * milliseconds.
     */
    private void play(int index, int seek) {
        // With no playlist or no item at index nothing happens, and the player keeps what it had.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is stored in the playlist and here before preparing, so NEXT and PREVIOUS work
        // from the new track even while it prepares.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        // The track being left is marked STOPPED in the cache; replaying the same item skips this
        // because setState will store its new state.
        if (!item.isSameItem(currentItem)) {
            storeCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        // e.g. play(2, 45000) prepares track 2, and onPrepared seeks to 45 s before starting it.
        seekOnPrepared = seek;
        playWhenReady = true;
        prepared = false;
        // reset returns the player to idle so a new data source can be set, and drops the
        // previously prepared track.
        player.reset();
        // TRACK_CHANGED and the title go out before preparation, so screens update even if the
        // source then fails.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        sendNowPlayingText(item.title);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_message, e.getMessage() != null ? e.getMessage() : e.toString()));
            return;
        }
        // Set only once prepareAsync has been accepted; onPrepared later moves it to Playing.
        setState(PlaybackState.Preparing);
    }

    /**
     * Gives the player the item's audio: the audio cache's copy when it holds one, else a remote
     * uri is streamed, an asset is read from the
     * playlist's folder, a resource by its uri and a local file by its path.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String cachedPath = audioCacheService != null && audioCacheService.isCached(item.uri)
                ? audioCacheService.getFilePath(item.uri) : null;
        // A cache path counts only if the file still exists, so an entry whose file is gone falls
        // back to the item's own source.
        playingCachedFile = cachedPath != null && new File(cachedPath).exists();
        // A cached copy of a remote track is not streaming, which decides between STREAMING and
        // PLAYING in setState.
        streaming = item.isRemote() && !playingCachedFile;
        if (playingCachedFile) {
            player.setDataSource(cachedPath);
        } else if (item.isRemote()) {
            player.setDataSource(item.uri);
        } else if (item.isAsset()) {
            // The descriptor is closed when the call returns; MediaPlayer keeps its own reference
            // to the data.
            try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (item.isResource()) {
            // A resource uri uses the Context overload so the uri is opened through the app's
            // content resolver.
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            player.setDataSource(Uri.parse(item.uri).getPath());
        }
    }

    private void resume() {
        // A resume before preparation finishes only re-enables playWhenReady, and onPrepared then
        // starts the track.
        playWhenReady = true;
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Only a playing or preparing track can pause; in Stopped or Paused, PAUSE is ignored and
        // nothing is broadcast.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
        } else if (playbackState != PlaybackState.Preparing) {
            return;
        }
        // Cleared in both cases, so a track still preparing stays paused once ready.
        playWhenReady = false;
        setState(PlaybackState.Paused);
    }

    /**
     * Unloads the track and drops a PLAY still waiting for its playlist; the service may end once
     * no screen is bound.
     */
    private void stop() {
        // Dropping the pending id means a later load of that playlist no longer starts its track.
        pendingPlaylistId = null;
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops, then reports the error, so the screens show it after the stopped state.
     */
    private void fail(String message) {
        // Unlike stop, the service is not stopped and a waiting PLAY is kept.
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState state) {
        // Records the state, copies it to the playlist and the cache, restarts or stops the
        // updater, and broadcasts last, so a screen reacting to the broadcast reads updated
        // getters.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Preparing leaves the cache status as it was; e.g. Playing a streamed track stores
        // STREAMING, and Paused stores PAUSED.
        if (state != PlaybackState.Preparing) {
            storeCacheState(currentItem, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        // getCurrentItem never puts null into the extra: before the first track it is the empty
        // item.
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("net.calsazo.ShaikhAlzainMp3.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra("net.calsazo.ShaikhAlzainMp3.extra.CURRENT_ITEM", getCurrentItem()));
    }

    /**
     * The audio cache keeps the state of each track's file, which the screens show.
     */
    private void storeCacheState(AudioItem item, CacheItem.CacheState state) {
        if (audioCacheService != null && item != null) {
            audioCacheService.setStatus(item.uri, state);
        }
    }

    private void sendLoadIntent() {
        // With no load intent from the PLAY nothing is sent, and the PLAY keeps waiting.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent cannot load the playlist, so the waiting PLAY is
                // dropped and reported.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_message, e.toString()));
            }
        }
    }

    private void sendNowPlayingText(String text) {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_TITLE, text));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts stay within the app's process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * The playlist the service plays from, null when none was given.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist; a track that plays goes on playing, at its index in the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The loaded item is looked up in the new list, and the index is -1 when there is no
        // playlist.
        currentTrackIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * A player screen of playerType takes over the service's playback (true) and is sent the
     * current state.
     */
    public void setPlayerActive(boolean active) {
        if (active) {
            // Re-sending the current state through setState also stores the cache state again and
            // restarts the updater, so the newly active screen gets STATE_CHANGED at once; false
            // does nothing.
            setState(playbackState);
        }
    }

    /**
     * Whether a track starts as soon as it is prepared, or waits paused.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * The track last loaded, or the empty item before the first.
     */
    public AudioItem getCurrentItem() {
        // Never null, so callers and the STATE_CHANGED extra need no null check.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The title of the track, or the no_track text when it has none.
     */
    public String getTrackTitle() {
        // Null and empty titles both fall back to the no_track string.
        return currentItem != null && currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Preparing or playing a track.
     */
    public boolean isActive() {
        return playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The track plays from its remote uri.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    /**
     * Milliseconds into the prepared track; -1 when no track is prepared.
     */
    public int getPosition() {
        // e.g. 90 s into a track gives 90000.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the prepared track in milliseconds; -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track, or the track being prepared once it is ready.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // Before preparation this replaces any pending seek, including one from a PLAY.
            seekOnPrepared = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the service reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored with no playlist; the mode is stored on the playlist, so a later setPlaylist
        // brings in that playlist's own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
