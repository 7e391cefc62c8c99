/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, delete or share it. The screen binds to AudioService for playback and to
 * AudioCacheService for cached files and saved positions. It also listens on the local broadcast
 * manager for playback, cache and download events, and handles only events about the file of the
 * shown track. The shared state is playlist plus trackIndex: showItem sets them, and many helpers
 * derive the shown file from them through getCurrentFileName. Bindings and receivers are created
 * in onStart and released in onStop, so both service references can be null and every use checks
 * them first.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast15235_Episode extends AndromoActivity {
    // Show Share Menu
    private boolean showShare = false;
    // Activity Index
    int activityIndex = -1;
    // A request to connect to AudioService was made
    private boolean audioBindRequested;
    // Current track index
    private int trackIndex = -1;
    // Color of the toolbar
    private int toolbarColor;
    /**
     * Decides whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A request to connect to AudioCacheService was made
     */
    private boolean cacheBindRequested;

    /**
     * Used to defer time based operations on the main thread
     */
    private final Handler uiHandler = new Handler();
    ///////////////////////////////////////////////////////////////////////
    // Menu Items
    ///////////////////////////////////////////////////////////////////////
    private MenuItem gotoTrackItem;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * built, which is why every toggle in onPrepareOptionsMenu and updateCacheMenuItems checks
     * them for null.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    ///////////////////////////////////////////////////////////////////////
    private static final int DOWNLOAD_ID = 12;
    /**
     * Context-menu ids 11 to 19 are added through addMenuItem and dispatched in
     * onContextItemSelected. They must stay unique among themselves because addMenuItem skips an
     * id that is already present.
     */
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int DELETE_ID = 19;
    /**
     * Found lazily by updateStatus and setStatusText. It is set back to null in onStop so the next
     * lookup reads the current view tree.
     */
    private TextView statusTextView;
    /**
     * Found lazily on the first download progress event or on the first hideDownloadProgress call.
     */
    private ProgressBar downloadProgress;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a start/stop
     * cycle never registers twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    /**
     * Set true once onServiceConnected runs, even if the binder held no service. Together with
     * cacheBindRequested it decides in onStart whether to bind again or to reuse the connection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. It is null before the connection callback and after onStop, and every
     * caller falls back to an action intent or skips the work in that case.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Gates the download entries in both the options menu and the context menu. Being static, it
     * is shared by every instance of this screen.
     */
    private static boolean downloadEnabled;

    // The currently loaded playlist
    private Playlist playlist;

    // The current play mode (stream or download)
    private StreamingMode playbackMode = StreamingMode.STREAM;
    // Default theme color
    private int themeColor = 0xDFFFFFFF;
    // Current instance's broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;
    // A reference to the Local Broadcast Manager
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    ///////////////////////////////////////////////////////////////////////
    // Menu Items
    ///////////////////////////////////////////////////////////////////////
    private static final int STREAM_ID = 14;
    /**
     * More context-menu ids. Play, stream and pause go through startPlayback or pausePlayback,
     * while stop and rewind act on the service directly.
     */
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    ///////////////////////////////////////////////////////////////////////
    // UI view and control references
    private View buttonsView;
    /**
     * At most one of these two buttons is visible at a time; updatePlayButtons chooses which one
     * from the playing flag.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Time labels are looked up lazily in setTotalTime and setCurrentTime. currentTimeView is also
     * the view that blinkController toggles.
     */
    private TextView totalTimeView;
    /**
     * Cleared in onStop. getSeekBar and setupSeekBar look it up again, so code that uses it
     * afterwards must go through one of those two methods.
     */
    private SeekBar seekBar;
    /**
     * Stays null until setCurrentTime first runs. Until then stopBlink and the blink runnable do
     * nothing visible.
     */
    private TextView currentTimeView;
    // Views used for status indication
    private boolean blinkVisible;
    // Click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single shared instances, so updatePlayButtons can swap the buttons area between the play
     * action and the pause action without allocating new listeners.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // AudioService connection tracking
    private boolean audioBound;
    // Reference to the AudioService
    private AudioService audioService;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with the title from getActivityTitleForAnalytics.
        return "Podcast Episode";
    }

    // Android calls this method when the activity starts
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get a reference to the Local Broadcast Manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15235_activity_title);

        // Initialize audio controls
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated at most once with the episode controls layout. NO_ID as the
        // inflated id lets the inflated root keep the id from its own layout. If inflation yields
        // nothing, the stub is hidden instead.
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if no earlier call cached them. Registering them for a
        // context menu makes a long press open onCreateContextMenu for the shown track.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Set the activity index: the position of the podcast activity in the
        // activity class list
        if (activityIndex == -1) {
            // Finds this screen's position in the activity class list. Each entry is prefixed with
            // the package name and compared with the literal class name. For example, if the third
            // entry matches, activityIndex becomes 2. If nothing matches it stays -1.
            final int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            // The labeled break leaves both loops at the first match, so a later duplicate entry
            // cannot override the index.
            search:
            for (int arrayId : classArrays) {
                final String[] classNames = getResources().getStringArray(arrayId);
                final String prefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    if ("net.calsazo.ShaikhAlzainMp3.Podcast15235".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            activityIndex = foundIndex;
        }

        // Reads back the index stored under "Track" by onSaveInstanceState. Because trackIndex is
        // then not -1, onStart shows this track instead of the intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            // Restore current track
            trackIndex = savedInstanceState.getInt("Track");
            // Update the current track if we need to
            if ((playlist != null) && (trackIndex != -1)) {
                showItem(trackIndex);
            }
        }
        // Try to get the playlist from the PlaylistManager
        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15235_PlaylistManager.getCurrentPlaylist();
                showItem(index);
            }
        }

        // Load the content ads
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the control color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Tints the play and pause icons and the five labels with one color. An argument of -1 means
     * "read it from the toolbar theme". Since -1 is also 0xFFFFFFFF, opaque white cannot be passed
     * directly. If the theme attribute is missing (id 0), themeColor keeps its previous value.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            final int toolbarTheme = ThemeUtils
                    .getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils
                        .getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = newColor;
        }

        // SRC_IN keeps the icon's alpha shape and replaces its color, so only the icon's own
        // pixels get themeColor.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(themeColor);
        }

        txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null) {
            txtView.setTextColor(themeColor);
        }

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(themeColor);
        }

        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null) {
            txtView.setTextColor(themeColor);
        }
        txtView = (TextView) findViewById(R.id.date_text);
        if (txtView != null) {
            txtView.setTextColor(themeColor);
        }
    }

    // Android calls this method when the activity is resumed
    @Override
    public void onResume() {
        super.onResume();
    }

    // Android calls this method when a new instance of the activity is
    // started while reusing an already instantiated activity
    @Override
    public void onNewIntent(Intent intent) {
        // A reused instance takes the new intent, so later getIntent calls in onStart see it. It
        // also adopts the manager's current playlist when there is one, and jumps to the new
        // TRACK_INDEX only when the extra is present.
        if (intent != null) {
            // Set the new intent as the activity's intent
            setIntent(intent);
            // Get the current playlist
            final Playlist currentList = Podcast15235_PlaylistManager
                    .getCurrentPlaylist();
            if (currentList != null) {
                // A null current playlist leaves the previous one in place, so the screen keeps
                // showing its old track.
                playlist = currentList;
            }
            // Get the current track index
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showItem(index);
            }
        }
    }

    // Save application state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preserve play index
        outState.putInt("Track", trackIndex);
    }

    // Restore application state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the episode views for one playlist index and then refreshes cache status, saved
     * progress, duration, menus and play state. Nothing changes when there is no playlist or the
     * index has no item, and trackIndex then keeps its old value.
     */
    private void showItem(int trackIndex) {
        if (playlist == null) {
            return;
        }

        // A null item from getItem is the only range check here, so any index without an item, -1
        // included, is simply ignored.
        final AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // Assigned before the helpers below run, because they read the file through
        // getCurrentFileName, which uses this.trackIndex.
        this.trackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;
        String date = "";
        // A parsable date is shown relative to now, with minute resolution and abbreviated month
        // and relative units. A date that DateParser rejects is shown as the raw text. An empty or
        // null date leaves the label hidden further down.
        if ((item.date != null) && (item.date.length() > 0)) {
            final Date parsedDate = DateParser.parse(item.date);
            final Date now = new Date();
            if (parsedDate != null) {
                // A minute is the smallest unit, so the relative text never goes finer than
                // minutes.
                date = DateUtils
                        .getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                                        | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                date = item.date;
            }
        }

        // Set the title
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        // Set the track
        TextView trackView = (TextView) findViewById(R.id.track_text);
        // The label shows a 1-based position. For example, index 0 in a 5-item playlist passes 1
        // and 5 to the x_of_y string.
        if (this.trackIndex != -1 && playlist != null) {
            final String trackText = getString(R.string.x_of_y,
                    this.trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        // Set the date
        final TextView dateView = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        // Set the description
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text instead of an empty view.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // The artist section is shown only when an artist text is configured
        final String artist = "";
        // The heading, the divider line and the text are shown or hidden together, driven only by
        // whether artist has any characters.
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Shows the cache service's status for this file. Nothing is shown when the cache service
        // is not bound yet; cacheConnection repeats this call once it connects.
        updateCacheStatus(item.uri);

        final CacheItem.CacheState state = lookupCacheState(item.uri);
        // A progress bar left over from another track's download is hidden unless this file is
        // itself downloading.
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Moves the seek bar to the position saved in the cache service. A saved position of 0 or
        // less leaves the bar as it was.
        restoreProgress(item.uri);

        // Set the duration
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Update the context menu to show the goto current track item
        updateGotoMenu();
        // Update menu items dependent on the current file
        updateCacheMenuItems();
        // Update the UI in sync with the AudioService state
        syncWithService();
        // Build the analytics label
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(StationNames.getStationName(this, activityIndex))
                .append(")");
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int darkVibrant) {
        // -1 means no vibrant color was found, so the header and controls keep their background.
        // darkVibrant still goes to applyThemeColor, where -1 falls back to the theme color.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            // This section sets the toolbar color on the 'title bar' region of
            // the layout
            final LinearLayout titleBar = (LinearLayout) findViewById(R.id.music_controls);
            if (titleBar != null) {
                titleBar.setBackgroundColor(toolbarColor);
            }

            final LinearLayout headerBar = (LinearLayout) findViewById(R.id.episode_header);
            if (headerBar != null) {
                headerBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(darkVibrant);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate into the same layout.
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // android.app.Activity
    @Override
    public void onStart() {
        // Runs on every start, including after onStop has released the services and receivers. So
        // it refetches the playlist, rebinds, re-registers receivers and resets the seek bar.
        super.onStart();

        // Get the current playlist
        if (playlist == null) {
            // onStart is where the screen usually gets its playlist, since onCreate does not fetch
            // one.
            playlist = Podcast15235_PlaylistManager.getCurrentPlaylist();
        }
        // Parse the intent that started the episode activity
        if (playlist != null) {
            // A track restored from saved state or already shown wins over the intent's
            // TRACK_INDEX, so returning to the screen keeps the same episode.
            if (trackIndex != -1) {
                showItem(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showItem(index);
                    }
                }
            }
        }

        // Get the default play mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        if ((!audioBound) && (!audioBindRequested)) {
            // The request flag is set before bindService so that a second onStart or a
            // startAudioIntent call arriving before onServiceConnected does not bind again. onStop
            // clears it together with audioBound.
            audioBindRequested = true;

            final Intent audioServiceIntent = new Intent(
                    "net.calsazo.ShaikhAlzainMp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this screen sends with PLAY intents and accepts in
            // STATE_CHANGED broadcasts.
            audioServiceIntent.putExtra(
                    "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);

        }

        // Bind to the AudioCacheService
        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            final Intent audioCacheServiceIntent = new Intent(
                    "net.calsazo.ShaikhAlzainMp3.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // The cache service is started as well as bound. A started service keeps running after
            // onStop unbinds, so downloads it manages can outlive this screen.
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((cacheBound) && (audioCacheService != null)) {
            // When the connection already exists, the same two cache files are selected and merged
            // that cacheConnection loads on a first connect.
            audioCacheService
                    .selectCache("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Podcast15235_cache.dat");
        }

        // Set the broadcast receiver for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // Playback events from AudioService. They are delivered to AudioServiceReceiver only
            // between this registration and onStop.
            final IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.ShaikhAlzainMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.ERROR");

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set the broadcast receiver for FileDownloader broadcasts
        if (fileDownloaderReceiver == null) {
            // Byte-level download events. FileDownloaderReceiver uses them for the progress text
            // and the progress bar.
            final IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
            }
        }

        // Set the broadcast receiver for AudioCacheService broadcasts
        if (audioCacheServiceReceiver == null) {
            // Cache events: load, download, delete, cancel, error and status changes.
            // AudioCacheServiceReceiver handles only those about the shown file or the two cache
            // files this screen selects.
            final IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADING");

            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        intentFilter);
            }
        }

        // Called last so the seek bar sees the playlist and track chosen above. If the audio
        // service is not yet bound, setupSeekBar returns early and onServiceConnected calls it
        // again.
        setupSeekBar();
    }

    // android.app.Activity
    @Override
    public void onPause() {
        super.onPause();
    }

    // android.app.Activity
    @Override
    public void onStop() {
        super.onStop();
        // The save is requested while audioCacheService still holds the bound instance, since it
        // is nulled a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbind the service
        if (audioBound) {
            // Both flags and the reference are reset together so that the next onStart binds
            // again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind the service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the broadcast receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister the broadcast receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clean up references
        seekBar = null;
        // Cached views are dropped here. The lazy getters and setupSeekBar look them up again on
        // the next start.
        statusTextView = null;
    }

    // android.app.Activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are captured so that updateCacheMenuItems and onPrepareOptionsMenu can toggle
        // them later without a Menu reference.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is forced into the toolbar with the share icon.
        // Otherwise it is removed from the menu entirely.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // android.app.Activity
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is shown only when the service has this screen's playlist, that
        // playlist has a current index, and that index differs from the one shown. For example, if
        // the service is on index 4 and index 2 is shown, it is visible.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean playlistMatches = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible((playlistMatches)
                        && (currentTrack != -1)
                        && (currentTrack != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // All three cache actions are hidden unless downloads are enabled, the cache service is
        // bound and a playlist is loaded.
        if (downloadEnabled && audioCacheService != null
                && playlist != null) {
            final String currentMediaFile = getCurrentFileName();
            final AudioItem audioItem = playlist
                    .getItem(trackIndex);
            // streamable means a remote item that is not cached yet; download and cancel are shown
            // only for such items, delete only for a remote item that is cached.
            boolean streamable = false;
            // streamable means a remote item with no cached copy. For example, a remote URI that
            // is already cached is not streamable, so download and cancel are hidden for it.
            if ((audioItem != null) && (audioItem.isRemote())
                    && (audioCacheService.isCached(currentMediaFile) == false)) {
                streamable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(streamable
                        && isDownloadable(currentMediaFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(streamable
                        && isQueuedOrDownloading(currentMediaFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote()
                        && audioCacheService.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // android.app.Activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                // Open the preferences activity
                intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this screen's playlist. The service then
                // seeks to 0 whichever track it has loaded.
                if (isPlaylistActive()) {
                    // Rewind to the beginning of the track

                    audioService.seekTo(0);

                    // The saved progress reset is for the playlist's current item, the one the
                    // service plays, which can differ from the shown track.
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist
                                .getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(
                                    currentItem.uri, 0);
                        }
                    }

                    // Set the seek bar to the beginning of the track
                    if ((getSeekBar() != null) && isPlayingCurrent()) {
                        // The visible bar is reset only when the shown track is the one loaded in
                        // the service, so rewinding another track does not blank this display.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as an action intent through startService rather than a direct call
                // on the bound service.
                if (isPlaylistActive()) {
                    // Stop playback.
                    startService(new Intent("net.calsazo.ShaikhAlzainMp3.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class));
                }
                return true;
            case R.id.goto_current_track:
                // Shows the playlist's current track. A toast explains when there is no current
                // index or no playlist at all.
                if (playlist != null) {
                    // Get the current position
                    final int current = playlist.getCurrentIndex();
                    // If the position is valid, show the track information for
                    // the track at the position
                    if (current != -1) {
                        showItem(current);
                        return true;
                    }
                    // A valid position couldn't be found
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // No playlist was loaded
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // Builds "title (author, artist, date) uri" from the non-empty parts. The first
                // present part opens the parentheses, and the date is formatted as a short date.
                // For example, a title T with author A and an unparseable date gives "T (A) uri".
                // Without a playlist the share text is the screen title, and with a playlist but
                // no item at trackIndex it stays empty.
                String shareText = "";
                final String textIntro = getTitle().toString();

                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(trackIndex);
                    if (audioItem != null) {
                        String shareInfo = audioItem.title;
                        final String shareAuthor = audioItem.author;
                        final String shareArtist = audioItem.artist;
                        final String shareDate = audioItem.date;

                        // The parentheses are added when any of author, artist or date is
                        // non-empty. This is checked before the date is parsed, so a date
                        // DateParser rejects still produces the parentheses.
                        final boolean includeParens = ((shareAuthor != null && shareAuthor
                                .length() > 0)
                                || (shareArtist != null && shareArtist.length() > 0) || (shareDate != null && shareDate
                                .length() > 0));

                        if (includeParens) {
                            shareInfo += " (";

                            // With an author present, the artist and the parsed date follow it,
                            // each after ", ".
                            if ((shareAuthor != null)
                                    && (shareAuthor.length() > 0)) {
                                shareInfo += shareAuthor;

                                if ((shareArtist != null)
                                        && (shareArtist.length() > 0)) {
                                    shareInfo += ", " + shareArtist;
                                }

                                if ((shareDate != null)
                                        && (shareDate.length() > 0)) {
                                    final Date date = DateParser
                                            .parse(shareDate);
                                    if (date != null) {
                                        shareInfo += ", "
                                                + DateUtils
                                                .formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if ((shareArtist != null)
                                    && (shareArtist.length() > 0)) {
                                shareInfo += shareArtist;

                                if ((shareDate != null)
                                        && (shareDate.length() > 0)) {
                                    final Date date = DateParser
                                            .parse(shareDate);
                                    if (date != null) {
                                        shareInfo += ", "
                                                + DateUtils
                                                .formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if ((shareDate != null) && (shareDate.length() > 0)) {
                                // A date alone goes inside the parentheses with no separator
                                // before it.
                                final Date date = DateParser
                                        .parse(shareDate);
                                if (date != null) {
                                    shareInfo += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareInfo += ")";
                        }
                        // The URI always follows the title, with or without the parentheses.
                        shareInfo += " ";
                        shareInfo += audioItem.uri;
                        shareText = shareInfo;
                    }

                } else {
                    shareText = textIntro;
                }

                // A plain-text ACTION_SEND, with the share text wrapped in the listening_to
                // string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.cancel_download:
                // Cancel needs the bound service. Without it the selection does nothing, unlike
                // download and delete, which fall back to intents.
                if (audioCacheService != null) {
                    audioCacheService
                            .cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.download:
                // Without a bound cache service, the download is requested by starting the service
                // with the file URI and autoplay turned off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(),
                            false);
                } else {
                    intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.FROM_URI",
                            getCurrentFileName());
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                // Like download, delete falls back to an action intent that carries the file URI
                // when the service is not bound.
                if (audioCacheService != null) {
                    audioCacheService
                            .deleteCache(getCurrentFileName());
                } else {

                    intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.FROM_URI",
                            getCurrentFileName());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    // android.app.Activity
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return directly end here. The cases that break (stream, play, and a started
        // download-and-play) continue to the code after the switch.
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case REWIND_ID:
                if (isPlaylistActive()) {

                    // Same rewind as the options menu, but the true returned inside the UI branch
                    // and the one after it give the same result.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist
                                .getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(
                                    currentItem.uri, 0);
                        }
                    }

                    // Set the seek bar to the beginning of the track
                    if ((getSeekBar() != null) && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case DOWNLOAD_AND_PLAY_ID:
                // Downloads the shown track and arranges playback once it finishes. The
                // PendingIntent built here is handed to the cache service, either directly or as
                // an intent extra.
                if (playlist != null) {
                    final AudioItem currentAudioItem = playlist
                            .getItem(trackIndex);
                    if (currentAudioItem != null) {
                        // A new request code for each call keeps the PendingIntents apart, because
                        // Android treats PendingIntents with the same request code and an equal
                        // intent as one.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = Podcast15235
                                .createPlayPendingIntent(
                                        this, playlist, trackIndex,
                                        currentAudioItem.title,
                                        requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    getCurrentFileName(), false,
                                    true, autoPlayIntent);
                        } else {
                            intent = new Intent(
                                    "net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.FROM_URI",
                                    getCurrentFileName());
                            intent.putExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(intent);
                        }
                        // Breaks to the common end only when a download was started. A missing
                        // playlist or item returns true directly below.
                        break;
                    }
                }
                return true;
            case DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(),
                            false);
                } else {
                    intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.FROM_URI",
                            getCurrentFileName());
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                return true;
            case CANCEL_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService
                            .cancelDownload(getCurrentFileName());
                }
                return true;
            case DELETE_ID:
                if (audioCacheService != null) {
                    audioCacheService
                            .deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.FROM_URI",
                            getCurrentFileName());
                    startService(intent);
                }
                return true;
            case STREAM_ID:
                // Streams regardless of the default play mode. PLAY_ID below uses playbackMode,
                // which onStart read from preferences.
                startPlayback(StreamingMode.STREAM);

                break;
            case PLAY_ID:
                startPlayback(playbackMode);

                break;
            case PAUSE_ID:
                // Pauses only if the shown track is the one loaded in the service, so pausing a
                // non-current track has no effect.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case STOP_ID:
                if (isPlaylistActive()) {
                    // Stop playback.
                    final Intent stopIntent = new Intent(
                            "net.calsazo.ShaikhAlzainMp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that use break.
        getActivityTitleForAnalytics();

        return true;
    }

    // Called as the context menu is being built
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the play, pause and buttons views from the cache and
        // playback state of the shown track. Without a bound cache service or a playlist, only the
        // header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (playlist != null) {
                final AudioItem audioItem = playlist
                        .getItem(trackIndex);
                if ((audioItem != null) && (audioItem.isRemote())) {
                    // Uncached remote item: it can be downloaded, cancelled, streamed, paused or
                    // stopped, each depending on its own state.
                    if (audioCacheService.isCached(getCurrentFileName()) == false) {
                        if (downloadEnabled) {
                            if (isDownloadable(getCurrentFileName())) {
                                addMenuItem(menu, DOWNLOAD_AND_PLAY_ID,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            if (isDownloadable(getCurrentFileName())) {
                                addMenuItem(menu, DOWNLOAD_ID,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        if (isQueuedOrDownloading(getCurrentFileName())) {
                            addMenuItem(menu, CANCEL_DOWNLOAD_ID,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        // Streaming is offered only while the file is not in use
                        final CacheItem.CacheState streamState = audioCacheService
                                .getStatus(getCurrentFileName());
                        // Stream is offered only when the file is in none of these five states, so
                        // it is not offered again while it is already streaming, downloading,
                        // downloaded, playing or paused.
                        if ((streamState != CacheItem.CacheState.STREAMING)
                                && (streamState != CacheItem.CacheState.DOWNLOADING)
                                && (streamState != CacheItem.CacheState.DOWNLOADED)
                                && (streamState != CacheItem.CacheState.PLAYING)
                                && (streamState != CacheItem.CacheState.PAUSED)) {
                            addMenuItem(menu, STREAM_ID,
                                    R.string.audio_context_menu_stream);
                        }

                        // isPlayingCurrent is false when the audio service is null, so the &&
                        // stops before audioService.isPlaying is called.
                        if ((isPlayingCurrent())
                                && (audioService.isPlaying())) {
                            addMenuItem(menu, PAUSE_ID,
                                    R.string.audio_context_menu_pause);
                        }

                        if ((isPlayingCurrent())
                                && ((audioService.isPlaying()) || (audioService
                                .isPaused()))) {
                            addMenuItem(menu, STOP_ID,
                                    R.string.audio_context_menu_stop);
                        }

                    } else {
                        // Cached remote item: Play is offered unless the shown track is the one
                        // playing, and Pause and Stop only for the current track.
                        if (audioService != null) {

                            if (((isPlayingCurrent()) && (audioService
                                    .isPlaying())) == false) {
                                addMenuItem(menu, PLAY_ID,
                                        R.string.audio_context_menu_play);
                            }
                            if ((isPlayingCurrent())
                                    && (audioService.isPlaying())) {
                                addMenuItem(menu, PAUSE_ID,
                                        R.string.audio_context_menu_pause);
                            }

                            if ((isPlayingCurrent())
                                    && ((audioService.isPlaying()) || (audioService
                                    .isPaused()))) {
                                addMenuItem(menu, STOP_ID,
                                        R.string.audio_context_menu_stop);
                            }
                        } else {
                            // This branch has a null audioService, so isPlayingCurrent is false
                            // and Play is always added. The && stops before the null reference is
                            // used.
                            if (((isPlayingCurrent()) && (audioService
                                    .isPlaying())) == false) {
                                addMenuItem(menu, PLAY_ID,
                                        R.string.audio_context_menu_play);
                            }
                        }

                    }
                } else {
                    // Local or resource item: with no audio service only Play is added, because
                    // the short-circuit again avoids the null reference.
                    if (audioService == null) {
                        if (((isPlayingCurrent())
                                && (audioService.isPlaying())) == false) {
                            addMenuItem(menu, PLAY_ID,
                                    R.string.audio_context_menu_play);
                        }
                    } else {
                        if (((isPlayingCurrent())
                                && (audioService.isPlaying())) == false) {
                            addMenuItem(menu, PLAY_ID,
                                    R.string.audio_context_menu_play);
                        }
                        if ((isPlayingCurrent())
                                && (audioService.isPlaying())) {
                            addMenuItem(menu, PAUSE_ID,
                                    R.string.audio_context_menu_pause);
                        }
                        if ((isPlayingCurrent())
                                && ((audioService.isPlaying()) || (audioService
                                .isPaused()))) {
                            addMenuItem(menu, STOP_ID,
                                    R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind is offered whenever the seek bar is past 0, even if that position comes
                // from saved progress rather than live playback.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, REWIND_ID,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any cached file, in every branch above.
                if (audioCacheService.isCached(getCurrentFileName())) {
                    addMenuItem(menu, DELETE_ID,
                            R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static and shared by every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list that onCreate searches to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies AudioService broadcasts to the shown track. It is registered only between onStart
     * and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A state change is applied to the UI only if it comes from player type 2, the
            // playlist's current index is the shown track, and the broadcast item is that same
            // item. Any other state change resets progress and the play buttons to the idle look.
            if ("net.calsazo.ShaikhAlzainMp3.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state that the service changed to
                final String state = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.STATE");
                // Get the type of player the service changed state for
                final int playerType = intent.getIntExtra(
                        "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE", 0);
                // Get the item the service changed state for
                final AudioItem item = intent.getParcelableExtra("net.calsazo.ShaikhAlzainMp3.extra.CURRENT_ITEM");

                // Ignore state changes for other players and other items
                if ((playerType == 2)
                        && (playlist != null) && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (item.isSameItem(playlist.getCurrentItem()))) {
                    // The STATE extra must name a PlaybackState constant. valueOf throws for any
                    // other value, including null.
                    updateUiForPlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // Another player or another track changed state, so this screen shows its
                    // track as idle: progress 0, the play button, and no blink.
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.broadcast.POSITION_CHANGED".equals(action)) {
                final String currentFile = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILE");
                // Position updates move the bar and label only for the shown file. They are also
                // saved to the cache service, so a later restoreProgress resumes there.
                if (isCurrentFile(currentFile)) {
                    final int seekPosition = intent
                            .getIntExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.SEEK_POSITION",
                                    0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFile,
                                seekPosition);
                    }
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now playing text changes
            } else if ("net.calsazo.ShaikhAlzainMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field, so the comparison below uses the
                // qualified outer name.
                final int trackIndex = intent
                        .getIntExtra(
                                "net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX",
                                -1);

                // Follows the service to its new track unless that track is already shown. A -1
                // index goes to showItem, which ignores it.
                if (trackIndex != Podcast15235_Episode.this.trackIndex) {
                    showItem(trackIndex);
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Applies AudioCacheService broadcasts. Apart from LOADED, only events whose FROM_URI or FILE
     * equals the shown file are handled, so an empty or missing value never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheFileName = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");
                // Menus are refreshed only when one of the two cache files this screen selects and
                // merges has loaded.
                if ((cacheFileName != null)
                        && ((cacheFileName
                        .equals("audio_cache.dat"))
                        || (cacheFileName
                        .equals("Podcast15235_cache.dat")))) {
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    updateCacheMenuItems();
                }
            } else if (("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action))) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    // On completion the progress bar is hidden and the menus are refreshed before
                    // the DOWNLOADED state is stored. saveCacheState also stores the playback
                    // position when the audio service can report one.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatus(CacheItem.CacheState.DOWNLOADED);
                    saveCacheState(fromURI, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    // The "deleted" text stays for 4500 ms. Then the status is recomputed, with
                    // playing or paused taking priority over the cache status, and the menus are
                    // refreshed.
                    setStatusText(context
                            .getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService
                                            .isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            final CacheItem.CacheState state = audioCacheService
                                                    .getStatus(getCurrentFileName());
                                            updateStatus(state);
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        final CacheItem.CacheState state = audioCacheService
                                                .getStatus(getCurrentFileName());
                                        updateStatus(state);
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status update.
                    Toast.makeText(
                            Podcast15235_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    // A cancelled download shows the CANCELLED label and refreshes the menus. Here
                    // the download progress bar is left as it is.
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    final String errorMessage = intent
                            .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message string.
                    // Otherwise the generic ERROR label appears.
                    if ((errorMessage != null)
                            && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                final String currentFile = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILE");
                if ((currentFile != null) && (currentFile.length() > 0)
                        && (currentFile.equals(getCurrentFileName()))) {
                    final String statusStr = intent
                            .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.STATUS");
                    // The STATUS extra must name a CacheState constant, because valueOf throws for
                    // any other value. A missing extra is skipped by the null check.
                    if (statusStr != null) {
                        final CacheItem.CacheState status = CacheItem.CacheState
                                .valueOf(statusStr);
                        updateStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Turns FileDownloader broadcasts for the shown file into status text and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    final long progress = intent
                            .getLongExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.PROGRESS_BYTES",
                                    0);
                    final long total = intent
                            .getLongExtra(
                                    "net.calsazo.ShaikhAlzainMp3.extra.TOTAL_BYTES",
                                    0);
                    // With a known total, the text shows "x of y" and the bar is sized to the
                    // total. With a total of 0 or less, only the bytes received so far are shown
                    // and the bar is left as it is.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                progress, total, context
                                        .getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion before reaching the
                        // int-based ProgressBar. The bar hides itself once progress reaches the
                        // total, for example when 500 of 500 arrive.
                        final int downloadProgressVal = TimeFormatter
                                .toProgressValue(progress);
                        final int downloadTotalVal = TimeFormatter
                                .toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(downloadTotalVal);
                            downloadProgress.setProgress(downloadProgressVal);
                            downloadProgress
                                    .setVisibility((downloadProgressVal < downloadTotalVal) ? View.VISIBLE
                                            : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context,
                                progress, context
                                        .getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus are refreshed on every progress event, so the download and cancel
                    // items follow the cache state as it changes.
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    // Unlike the cache service's CANCELLED event, this one also hides the progress
                    // bar.
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromURI = intent
                        .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if ((fromURI != null)
                        && (fromURI.length() > 0)
                        && (fromURI.equals(getCurrentFileName()))) {
                    final String errorMessage = intent
                            .getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null)
                            && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }

    }


    /**
     * Syncs the screen with AudioService once bound. If both sides have playlists, they are
     * reconciled. If only the service has one, the screen adopts it when it belongs to this
     * screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection to the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef
                    .get();

            // Service failure
            if (audioService == null) {
                // A binder with no service leaves audioBound false. audioBindRequested stays true,
                // so onStart does not try again until onStop resets it.
                return;
            }
            audioBound = true;

            // Update the seek bar with the current position and duration
            setupSeekBar();

            // Sync up with the playlist in the AudioService
            if (playlist != null) {
                // The same playlist in the service replaces the local object, so current index and
                // state come from the service. A different playlist is pushed to the service only
                // when the service is not preparing, playing or paused, and an empty one is always
                // replaced.
                final Playlist musicList = audioService.getPlaylist();
                if ((musicList != null) && (musicList.size() != 0)) {
                    if (playlist.isSamePlaylist(musicList)) {
                        playlist = musicList;
                    } else if ((musicList.playbackState != AudioService.PlaybackState.Preparing)
                            && (musicList.playbackState != AudioService.PlaybackState.Playing)
                            && (musicList.playbackState != AudioService.PlaybackState.Paused)) {
                        // Change reason 2 is set right after each setPlaylist call made by this
                        // screen.
                        audioService.setPlaylist(playlist);
                        audioService.playlistChangeReason = 2;
                    }
                } else {
                    // If the playlist isn't loaded, perform a manual load
                    // instead for the current Activity
                    audioService.setPlaylist(playlist);
                    audioService.playlistChangeReason = 2;
                }
                // Update the context menu. The currently loaded track may have
                // changed.
                supportInvalidateOptionsMenu();
                // Blink the time display if the shown track is paused
                if ((audioService != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null)
                            && currentItem.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // With no local playlist, the service's playlist is adopted when the service's
                // player type is 2 and the playlist's activity class name equals this class's
                // name, or this name contains the playlist's activity name. Its current track is
                // then shown.
                final Playlist musicList = audioService.getPlaylist();
                if ((musicList != null) && (musicList.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        final String screenClassName = Podcast15235_Episode.this
                                .getClass().getName();
                        if (screenClassName.equals(musicList.activityClassName)
                                || screenClassName.contains(musicList.activityName)) {
                            playlist = musicList;
                            showItem(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is dropped, but audioBindRequested stays set, so onStart does not bind
            // again before onStop.
            audioBound = false;
            audioService = null;
        }

    };

    /**
     * Loads the cache files for this screen and refreshes the status, progress and menus of the
     * shown track once the cache service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection to the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Get a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // Marked bound before the null check, so a binder without a service still counts as
            // bound until onStop unbinds it.
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first, then this screen's own cache file is
                // merged into it. The LOADED broadcasts for either name refresh the menus.
                audioCacheService
                        .selectCache("audio_cache.dat");
                audioCacheService
                        .loadAndMerge("Podcast15235_cache.dat");

                if (playlist != null) {
                    final AudioItem currentAudioItem = playlist
                            .getItem(trackIndex);
                    if (currentAudioItem != null) {
                        updateCacheStatus(currentAudioItem.uri);
                        // Saved progress is applied only when the shown track is not the one in
                        // the service, so it does not override the live position.
                        if (!isPlayingCurrent()) {
                            restoreProgress(currentAudioItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

    };


    /**
     * Starts the shown track. Local files and resources play at once. Remote items play from the
     * cache when cached, stream when streamingMode is STREAM, and are otherwise downloaded.
     * Nothing happens unless trackIndex is a valid index of the playlist.
     */
    private void startPlayback(StreamingMode streamingMode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                // The service gets this screen's playlist and the play-when-ready flag before any
                // PLAY intent is sent, so the TRACK_INDEX below refers to that playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistChangeReason = 2;
                audioService.setPlayWhenReady(true);
            }

            final AudioItem currentAudioItem = playlist
                    .getItem(trackIndex);

            if (currentAudioItem != null) {
                if ((currentAudioItem
                        .isLocalFile())
                        || (currentAudioItem.isResource())) {
                    // Local files and resources need no cache check. The PLAY intent carries the
                    // track, player type 2 and the current seek bar position, and that position is
                    // also saved as the file's progress.
                    final Intent playIntent = new Intent(
                            "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE",
                            2);
                    final int seekPosition = getSeekPosition();
                    playIntent.putExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.SEEK_TO",
                            seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                currentAudioItem.uri, seekPosition);
                    }
                    updateStatus(CacheItem.CacheState.PLAYING);
                    startAudioIntent(playIntent);
                } else if (currentAudioItem
                        .isUnsupported()) {
                    // Nothing can be played for this item
                } else if (currentAudioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService
                                .isCached(currentAudioItem.uri)) {
                            final Intent playIntent = new Intent(
                                    "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX",
                                            trackIndex);
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE",
                                            2);
                            final int seekPosition = getSeekPosition();
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.SEEK_TO",
                                            seekPosition);
                            audioCacheService
                                    .setProgress(
                                            currentAudioItem.uri,
                                            seekPosition);
                            // The label says PLAYING unless the service is already streaming this
                            // same file, in which case it says STREAMING.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            if ((audioService != null)
                                    && (isCurrentFile(audioService.getCurrentItem().uri))
                                    && (audioService.isStreaming())) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            updateStatus(cacheState);
                            startAudioIntent(playIntent);
                        } else if (streamingMode == StreamingMode.STREAM) {
                            final Intent playIntent = new Intent(
                                    "net.calsazo.ShaikhAlzainMp3.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX",
                                            trackIndex);
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE",
                                            2);
                            final int seekPosition = getSeekPosition();
                            playIntent
                                    .putExtra(
                                            "net.calsazo.ShaikhAlzainMp3.extra.SEEK_TO",
                                            seekPosition);
                            audioCacheService
                                    .setProgress(
                                            currentAudioItem.uri,
                                            seekPosition);
                            // The inverse case: STREAMING unless the service is already playing a
                            // cached copy of this file.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            if ((audioService != null)
                                    && (isCurrentFile(audioService.getCurrentItem().uri))
                                    && (audioService.isPlayingCachedFile())) {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                            updateStatus(cacheState);
                            startAudioIntent(playIntent);
                        } else {
                            if (isDownloadable(currentAudioItem.uri)) {
                                final String currentMediaFile = currentAudioItem.uri;
                                if ((currentMediaFile != null)
                                        && (currentMediaFile.length() > 0)) {

                                    // The position is saved before the download starts, so
                                    // playback after the download can resume there. A download
                                    // that fails to start, or missing external storage, only shows
                                    // a toast.
                                    if (NetworkPolicy.isExternalStorageAvailable()) {
                                        audioCacheService
                                                .setProgress(
                                                        currentAudioItem.uri,
                                                        getSeekPosition());
                                        final boolean result = audioCacheService
                                                .download(
                                                        currentMediaFile, true);
                                        if (!result) {
                                            Toast.makeText(
                                                    Podcast15235_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } else {
                                        Toast.makeText(
                                                Podcast15235_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played without the cache service, because the
                        // code cannot tell whether a cached copy exists.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * Starts the service with the action intent. The intent is also used to bind if no connection
     * exists yet, and onServiceConnected then sets up the seek bar. Otherwise the seek bar is set
     * up here.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (audioBound == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /*
     * Called by the service connection object to initialize the seek bar to the
     * current position and maximum.
     */
    private void setupSeekBar() {
        // The view is looked up again on every call because onStop clears it. Without a bound
        // audio service nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        // The shown track counts as live only when the service has the same playlist and its
        // currentTrackIndex equals trackIndex.
        final boolean currentPlaylist = ((playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);

        if (audioService.isPrepared() && currentPlaylist) {
            // For the live track, the maximum and position come from the service, and polling
            // starts one second later if it is playing.
            seekBar.setMax(audioService.getDuration());
            final int seekPos = audioService.getPosition();
            if (seekPos > 0) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // Set the total time
            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            // Start seeking
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekRunnable, 1000);
            }
        } else {
            // For any other track, the bar shows the position saved in the cache service, or 0.
            // The maximum set by showItem from the item duration is left unchanged.
            final AudioItem currentItem = playlist != null ? playlist
                    .getItem(trackIndex) : null;
            if ((audioCacheService != null) && (currentItem != null)) {
                final int prevSeekPos = audioCacheService
                        .getProgress(currentItem.uri);

                if (prevSeekPos > 0) {
                    seekBar.setProgress(prevSeekPos);
                    setCurrentTime(TimeFormatter.formatTime(prevSeekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // Add listener for user seekbar changes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags act. A drag always updates the label and the saved progress, but
                // it seeks the service only for the live track.
                if (fromUser && audioService != null) {
                    // Only update the progress here if the user has
                    // selected a new position from the seek
                    // control
                    if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex)) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                getCurrentFileName(), progress);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The pause button shows only if the service is playing and it is playing this very track.
        updatePlayButtons((audioService.isPlaying()) && (currentPlaylist));
    }

    /**
     * Used both on the pause button and, while playing, on the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts the shown track in the preferred mode from preferences, the same path as the PLAY
     * context item.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            startPlayback(playbackMode);

            getActivityTitleForAnalytics();


        }
    }

    /**
     * Polls the service position once a second. It reschedules itself only while playing, so after
     * a pause it updates once more and stops.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {

            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() == true
                    || audioService.isPaused() == true)) {

                // Updates only for the live track. For another track the bar is not touched, but
                // polling still continues while the service plays.
                final boolean currentPlaylist = ((playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
                if (currentPlaylist) {
                    final int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if ((audioService != null) && (audioService.isPlaying())) {
                    // Check again using a defined time interval
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Stopping forces the time label back to visible, since the blink may have left it invisible.
     */
    private void stopBlink() {
        if ((blinkController != null) &&
                (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. blinkVisible starts false, so
     * the first tick hides the label.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a playback state to the buttons, seek bar, blink and status label. Preparing shows
     * "buffering" only for a remote item with no cached copy and returns before updateStatus.
     * Unlisted states change only the buttons.
     */
    private void updateUiForPlaybackState(
            AudioService.PlaybackState playbackState) {
        updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

        CacheItem.CacheState cacheState;
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            // The file's cache status is preferred, and the default is used only when the cache
            // reports NONE. For example, a file unknown to the cache shows PLAYING.
            cacheState = getCacheState(getCurrentFileName(),
                    CacheItem.CacheState.PLAYING);
        } else if (playbackState ==  AudioService.PlaybackState.Paused) {
            // Paused always shows PAUSED and starts the blink, whatever the cache reports.
            startBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (playbackState ==  AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            cacheState = getCacheState(getCurrentFileName(),
                    CacheItem.CacheState.STOPPED);

        } else if (playbackState ==  AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null) {
                return;
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null
                    && item.isRemote()
                    && (audioCacheService == null
                    || audioCacheService
                    .isCached(item.uri) == false)) {
                setStatusText(getString(R.string.buffering));
            }
            return;
        } else {
            return;
        }
        updateStatus(cacheState);
    }

    private void updateStatus(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            // STOPPED and READY clear the label. Every other state shows its own label from
            // CacheState.
            if ((status == CacheItem.CacheState.STOPPED)
                    || (status == CacheItem.CacheState.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * A file can be downloaded unless it is queued, downloading, downloaded or playing. Any other
     * status, NONE included, allows it. Without a cache service it is never downloadable.
     */
    private boolean isDownloadable(final String currentMediaFile) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState cacheState = audioCacheService
                .getStatus(currentMediaFile);
        if ((cacheState == CacheItem.CacheState.QUEUED)
                || (cacheState == CacheItem.CacheState.DOWNLOADING)
                || (cacheState == CacheItem.CacheState.DOWNLOADED)
                || (cacheState == CacheItem.CacheState.PLAYING)) {
            return false;
        }

        return true;
    }

    /**
     * True only for QUEUED or DOWNLOADING. This is the gate for the cancel entries in
     * onPrepareOptionsMenu and onCreateContextMenu.
     */
    private boolean isQueuedOrDownloading(final String currentMediaFile) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheState cacheState = audioCacheService
                .getStatus(currentMediaFile);
        return ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file returns false. updateCacheMenuItems uses
     * it for the cancel item.
     */
    private boolean isDownloading(String currentMediaFile) {
        if (audioCacheService == null) {
            return false;
        }

        return (audioCacheService.getStatus(currentMediaFile) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Visible when the service is bound, a track is shown, the playlist is active, and the
     * playlist's current index is not the shown track. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            final boolean currentValue = gotoTrackItem.isVisible();
            final boolean newValue = (audioService != null) && (trackIndex != -1)
                    && isPlaylistActive() && !isCurrentTrack();
            if (currentValue != newValue) {
                gotoTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three cache items and invalidates the options menu at most once, and only if
     * some visibility changed. Without a cache service or playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidateOptionsMenu = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String currentMediaFile = getCurrentFileName();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            boolean streamable = false;
            if ((audioItem != null) && (audioItem.isRemote())
                    && (audioCacheService.isCached(currentMediaFile) == false)) {
                streamable = true;
            }

            if (downloadItem != null) {
                final boolean currentValue = downloadItem.isVisible();
                final boolean newValue = ((streamable) && isDownloadable(currentMediaFile));
                if (currentValue != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean currentValue = cancelDownloadItem.isVisible();
                // Cancel is shown only while the remote uncached file is DOWNLOADING.
                final boolean newValue = streamable
                        && isDownloading(currentMediaFile);
                if (currentValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                final boolean currentValue = deleteItem.isVisible();
                final boolean newValue = streamable
                        && audioCacheService
                        .isCached(getCurrentFileName());
                if (currentValue != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if ((downloadItem != null)
                    && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if ((cancelDownloadItem != null)
                    && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the saved position only when it is above 0, so a stored 0 or a missing entry leaves
     * the bar unchanged.
     */
    private void restoreProgress(final String currentFilePath) {
        if ((audioCacheService != null)) {
            final int seekPos = audioCacheService
                    .getProgress(currentFilePath);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
            }
        }
    }

    /**
     * The label is reset even when no seek bar exists.
     */
    private void resetProgress() {
        // Reset seek bar progress
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        // Reset displayed current time position for new track
        setCurrentTime("0:00");
    }

    /**
     * Skips an id already in the menu, so repeated adds leave a single entry.
     */
    private void addMenuItem(final ContextMenu menu, final int id,
                             final int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item. isCurrentFile rejects empty strings, so that value never matches a broadcast.
     */
    private String getCurrentFileName() {
        String currentMediaFile = "";
        if ((playlist != null)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentMediaFile = audioItem.uri;
            }
        }
        return currentMediaFile;
    }

    /**
     * Pauses only the live track. The cache status is set to PAUSED before the PAUSE intent goes
     * out, so the cache reflects the pause before the service broadcasts its new state.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && (isPlayingCurrent())) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(
                        getCurrentFileName(),
                        CacheItem.CacheState.PAUSED);
            }
            final Intent pauseIntent = new Intent(
                    "net.calsazo.ShaikhAlzainMp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The whole buttons area follows the visible button: tapping it pauses while playing and
        // plays otherwise.
        if (buttonsView != null) {
            buttonsView
                    .setOnClickListener(isPlaying ? pauseClickListener
                            : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE
                    : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Reads the current bar position, or 0 without a bar. Example: a bar at 42000 makes PLAY send
     * SEEK_TO 42000.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /*
     * Update the UI in sync with the AudioService state
     */
    private void syncWithService() {
        // Pulls the current state from the service instead of waiting for a broadcast, using the
        // same mapping as updateUiForPlaybackState. The play buttons follow isPlaying, even for a
        // different track.
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            final AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                // Update the seek bar and position displays
                setupSeekBar();
                stopBlink();
                cacheState = getCacheState(getCurrentFileName(),
                        CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                cacheState = getCacheState(getCurrentFileName(),
                        CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist == null) {
                    return;
                }
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null
                        && item.isRemote()
                        && (audioCacheService == null
                        || audioCacheService
                        .isCached(item.uri) == false)) {
                    setStatusText(getString(R.string.buffering));
                }
                return;
            } else {
                return;
            }
            updateStatus(cacheState);
        }
    }

    /**
     * Sets free text directly, bypassing the CacheState labels that updateStatus uses.
     */
    private void setStatusText(String status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            statusTextView.setText(status);
        }
    }

    /**
     * Without a cache service the status label is left as it is.
     */
    private void updateCacheStatus(final String currentFilePath) {
        if (audioCacheService != null) {
            final CacheItem.CacheState cacheState = audioCacheService
                    .getStatus(currentFilePath);

            updateStatus(cacheState);
        }
    }

    // Stores the cache state, with the current playback position when known
    private void saveCacheState(final String currentFilePath,
                                final CacheItem.CacheState state) {
        // With a bound audio service, the position and the state are stored in one call. Otherwise
        // position is -1 and only the state is stored, leaving the saved progress untouched.
        if ((currentFilePath != null) && (audioCacheService != null)
                && (playlist != null)) {
            final int position;
            if (audioService != null) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(currentFilePath, position, state);
                return;
            }
            audioCacheService.setStatus(currentFilePath, state);
        }
    }

    /**
     * Looks up the bar once and hides it. There is nothing to hide if the layout lacks it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the cached bar or looks it up again after onStop cleared it. It may still return
     * null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A null or empty file never counts as current, so broadcasts with missing extras are ignored.
     */
    private boolean isCurrentFile(final String currentFile) {
        return ((currentFile != null)
                && (currentFile.length() > 0) && (currentFile
                .equals(getCurrentFileName())));
    }

    /**
     * Compares against the playlist's own current index, not the service's, so it is meaningful
     * once the playlist object is shared with the service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Returns the cache service's status for the file. NONE, or an unbound service, yields
     * defaultState.
     */
    private CacheItem.CacheState getCacheState(final String currentFilePath,
                                               final CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(currentFilePath);
        }

        if (cacheState == CacheItem.CacheState.NONE) {
            return defaultState;
        }
        return cacheState;
    }

    /**
     * Unlike getCacheState there is no default. An unbound service gives NONE, which showItem
     * treats as not downloading.
     */
    private CacheItem.CacheState lookupCacheState(final String currentFilePath) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(currentFilePath);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Lazily finds the total time label. It is used by showItem with the item duration and by
     * setupSeekBar with the service duration.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lazily finds the current time label. This is the view the blink toggles, so blinking can
     * start only after this has run once.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service's currentTrackIndex must also equal the shown
     * trackIndex. It is false whenever audioService is null.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }
}
