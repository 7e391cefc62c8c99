/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, plays rows through a
 * bound AudioService, and tracks downloads and saved progress through a bound AudioCacheService.
 * onCreate either builds the playlist from the track resource arrays or asks
 * Podcast15235_PlaylistManager to load or expand it, and that result comes back as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers. The connection callbacks adopt or hand over the playlist, start a CacheSyncTask and
 * run any pending autoplay, and onStop saves, unbinds and unregisters. Row context menus offer
 * actions chosen by cache and playback state, and setting a sound passes through a write-settings
 * step and a storage permission step that share pending request fields.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The screen's single activity type. When updateAdapter creates the PlaylistAdapter it passes this
 * activity as all three listeners, so row clicks, long clicks and context menu building all come
 * back here. Its nested receivers and CacheSyncTask are inner classes that read and replace its
 * fields directly, so they all work on the one current playlist and the two bound services.
 */
public class Podcast15235 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeViewHolder.EpisodeClickListener,
        EpisodeViewHolder.EpisodeContextMenuListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {

    /**
     * Static switch for the download-and-play and download-only context entries.
     * populateContextMenu offers them only while it is true, and as a static boolean it starts out
     * false.
     */
    private static boolean downloadEnabled;

    /**
     * Package name handed with parentChecker to isParentReachable. The checker is static, so every
     * instance of this screen shares one.
     */
    private static String MATERIAL_PACKAGE_NAME = "material";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Menu group ids. populateContextMenu adds each entry with one of these as its group and the
     * row position as its item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_METADATA = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Wraps createPlayIntent in a service PendingIntent. Android matches PendingIntents by action,
     * data, component and request code but not by extras, and with flags 0 an existing match is
     * returned with its old extras. The caller therefore passes a fresh code from
     * RequestCodes.next(), so this track index and title are not lost to an earlier pending play.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemPosition, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, itemPosition, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent that download-and-play hands to the cache service. Besides the track
     * index and the player type 2 this screen uses throughout, it carries the playlist id when
     * there is a playlist and the manager's action prefix. The title is added only when it is
     * non-empty. The intent also holds a nested PendingIntent that starts the playlist manager's
     * load of the json file this screen saves.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemPosition, String title) {
        Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX", itemPosition);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast15235_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TITLE", title);
        }
        // The nested load intent gets its own request code for the same PendingIntent matching
        // reason. It names the same json file that savePlaylist and loadPlaylistIfStale use.
        Intent playlistLoadIntent = Podcast15235_PlaylistManager.createLoadIntent(context, "Podcast15235_playlist.json");
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Service instance taken from the binder in audioConnection. A disconnect does not clear it;
     * only onDestroy does. Code that uses it therefore checks it for null rather than relying on
     * audioBoundFlag.
     */
    private AudioService audioService;
    /**
     * Set when a bind is issued and cleared only when onStop unbinds. This stops onStart and
     * playEpisode from binding twice while the first connection callback is still pending.
     */
    private boolean audioBindRequested;
    /**
     * The four local receivers are created and registered in onStart, then unregistered and nulled
     * in onStop. The null checks in onStart are what let them be registered again after a stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display, read once in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Latest task started by startCacheSync; this is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to showStatusText. It is kept so onSaveInstanceState can store it and
     * onCreate can put it back into the title view.
     */
    private String statusText;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values the track info dialog shows. showTrackInfo or the tag callback fills them,
     * onSaveInstanceState saves them, and onCreate restores them. After recreation the dialog can
     * therefore be shown again with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is non-null only
     * between the request and the result, and onSaveInstanceState stores it so onCreate can tell a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and the
     * result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist the manager must load or expand. It decides
     * between the manager load and the in-place build in onCreate, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests waiting for both a playlist and a bound service. The index comes from the
     * AutoPlayTrack extra, where -1 means none, and takes priority over the flag. Whichever of
     * onServiceConnected and updateAdapter runs with both present consumes them.
     */
    private boolean pendingAutoPlay;
    private int pendingAutoPlayIndex = -1;
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh entry; it is set from playlistExpandable and
     * survives recreation.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry found in onCreateOptionsMenu. It is null before the menu is built and when the
     * menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can start it. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, and onCreate reads it back to choose the load age.
     */
    boolean showingTrackInfo;

    /**
     * Playlist the list shows. It may be swapped for the service's own instance when both describe
     * the same playlist, and it is replaced outright when the manager reports a load or an
     * expansion.
     */
    private Playlist playlist;
    private CacheConnection selectedCacheItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * -1 means not read yet. onCreate fills it from StationNames, and the share fallbacks pass it
     * to getStationName.
     */
    int themeColor = -1;

    /**
     * Request codes used both for runtime storage permission requests and to record which kind of
     * save is pending. startSaveWithPermission and onRequestPermissionsResult each map them to a
     * RingtoneManager type.
     */
    private static final int RINGTONE_WRITE_REQUEST_ID = 1;
    private static final int NOTIFICATION_WRITE_REQUEST_ID = 2;
    private static final int ALARM_WRITE_REQUEST_ID = 3;

    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Save request waiting on a permission answer, where -1 means none. Both values are set before
     * any dialog or request is shown, and cleared once the answer is handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Default play mode, read again from PodcastPreferences on each onStart.
     */
    private StreamingMode playbackMode = StreamingMode.STREAM;
    private static final String EVENT_CATEGORY = "Podcast";

    /**
     * Single reused toast for repeat mode messages. Quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * True between onServiceConnected and either the unbind in onStop or a disconnect.
     */
    private boolean audioBoundFlag = false;
    private boolean cacheBound = false;
    /**
     * Does the same job as audioBindRequested, for the cache service.
     */
    private boolean cacheBindRequested;
    /**
     * Feature switches for the set-as-sound and share actions. onContextItemSelected runs those
     * groups only when the matching switch is true, and shareMenuVisible decides whether
     * onCreateOptionsMenu keeps the share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Phase of the blinker. Each run shows the time label when it is true and hides it when it is
     * false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Handler bound to the thread that constructs the activity. Track info results and dialog
     * removals are posted through it so they run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Connection to AudioService. On connect, if this screen has a playlist, it adopts the
     * service's playlist when that is the same list with at least one item, so both share one
     * instance. When the service has no playlist or an empty one, it hands the service this one
     * instead. A different non-empty service playlist is left playing. It then starts a cache sync
     * and consumes any pending autoplay, index first, and rebuilds the options menu so
     * goto_current_track reflects the new state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBoundFlag = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After adoption, the adapter and the service hold the same object, so index
                    // and state changes made on it show up in the list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayerActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayerActive(true);
                }
                startCacheSync();
                // Autoplay runs here when the service binds after the playlist is ready. If the
                // playlist arrives later, updateAdapter handles it instead.
                if (pendingAutoPlayIndex >= 0) {
                    playEpisode(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playEpisode(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            audioBoundFlag = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared cache file and merges this screen's
     * own cache file into it. It reactivates the player when the service already plays this
     * playlist, hands the cache to the adapter so rows can show cache state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // onStart repeats the same select-then-merge pair when the service is still bound, so
            // every start ends with the same selected and merged files.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15235_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayerActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheConnection(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cache state from the adapter so rows stop reading from a service that is
            // gone.
            cacheBound = false;
            selectedCacheItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheConnection(null);
            }
        }
    };

    //blinkController
    private BlinkController blinker;
    //progressUpdater
    private Runnable progressUpdater;


    /**
     * The constructor only builds the two runnables; neither is scheduled here.
     */
    public Podcast15235() {
        super();
        // Blink step. Each run flips the time label between visible and invisible, and it does
        // nothing until currentTimeView has been looked up.
        blinker = new BlinkController(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            if (blinkVisible) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            blinkVisible = !blinkVisible;
                        }
                    }
                }
        );
        // update seekbar progress
        progressUpdater = new Runnable() {
            // Progress step. It copies the service's position into the seek bar and time label
            // and, while playback continues, posts itself again one second later, so it stops by
            // itself once playback stops.
            @Override
            public void run() {
                // Returns at once when no service is bound or onStop has dropped the seek bar,
                // which also ends the rescheduling loop.
                if (audioService == null || seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none. ProgressBar clamps the -1 to its
                // lower bound of 0, and the label reads 0:00.
                if (position != -1) {
                    // update seek bar
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                // if audioService still playing, schedule again
                if (audioService.isPlaying()) {
                    // Posting through the seek bar uses the view's message queue. For example,
                    // ninety seconds of playback reposts the step about ninety times before
                    // isPlaying turns false.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }


    /**
     * Builds share text: the title, then an optional bracketed artist, album and date, then the
     * uri, all wrapped in the listening_to string. For title Ep 1, artist A, no album and a date,
     * the inner text is Ep 1 (A, short date), a space and the uri. With no title the uri alone is
     * used, and with neither an empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            // Commas go only between parts that are present, in the order artist, album, date. The
            // date is parsed by DateParser and shown as an abbreviated date without time in the
            // user's locale.
            if (hasArtist || hasAlbum || hasDate) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", ";
                        text += album;
                    }
                    if (hasDate) {
                        Date datePosted = DateParser.parse(date);
                        text += ", ";
                        text += DateUtils.formatDateTime(this, datePosted.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasDate) {
                        Date datePosted = DateParser.parse(date);
                        text += ", ";
                        text += DateUtils.formatDateTime(this, datePosted.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date datePosted = DateParser.parse(date);
                    text += DateUtils.formatDateTime(this, datePosted.getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                text += ")";
            }
            // At this point text holds at least the title, so the uri is set off by a space.
            if (text.length() > 0) {
                text += " ";
            }
            text += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Storage permission step for setting a sound. The pending code and position are stored first
     * because the rationale dialog and onRequestPermissionsResult run later and read them. If the
     * permission is missing, a rationale dialog or a direct request is shown. If it is granted,
     * the save runs now and the pending values are cleared.
     */
    private void startSaveWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first; the permission is requested
                // only if the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast15235.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The default case falls into the negative case, so any answer
                                    // except OK drops the pending save.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes other than the three save kinds do nothing here.
            switch (requestCode) {
                case RINGTONE_WRITE_REQUEST_ID:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_WRITE_REQUEST_ID:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_WRITE_REQUEST_ID:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved json if it is older than maxAgeMillis. onCreate
     * passes 0 while track info is shown or being restored and 86,400,000 ms (24 hours) otherwise;
     * onRestart passes the 24 hours. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts, and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.LOAD",
                null, this, Podcast15235_PlaylistManager.class);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", "Podcast15235_playlist.json");
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows track info for a live item. The task and item fields are cleared first, so
     * onSaveInstanceState stops recording a pending fetch. The rest is posted to uiHandler, so the
     * progress dialog removal and showDialog(2) run on the activity's thread. onPrepareDialog then
     * fills the dialog from the fields set here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A null info, or the shared empty instance compared by reference, gives only
                    // the item title and no stats block. Otherwise a non-empty stream name is
                    // appended after two line breaks. The stats lines cover online status, current
                    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        String infoTitle = info.getName();
                        trackInfoTitle = infoTitle.length() > 0 ? item.title + eol + eol + infoTitle : item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live items carry no tag data, so artist, album and year are blank and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in a named preferences file. commit writes synchronously on the calling thread.
     * A toast is shown only for a non-empty message, so the options menu items change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.calsazo.ShaikhAlzainMp3.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. While lastBadHtml is still null,
     * every non-null url counts as new. onPrepareDialog uses it to decide whether a live item
     * needs a fetch.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Maps a cache entry's path through the cache service and checks for the file on disk. It is
     * false when no cache is bound or the path is null or empty. CacheSyncTask calls it from its
     * background thread, and the field is read once into a local for the whole check.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0
                && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view. The view is
     * looked up lazily because playEpisode and onStop reset the cached reference.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Write-settings step for setting a sound on API 23 and later. After the pending request is
     * stored, OK opens the system screen for this app's package. onActivityResult then resumes
     * with startSaveWithPermission if the grant was made; cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent saveSettingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                saveSettingIntent.setData(Uri.parse("package:net.calsazo.ShaikhAlzainMp3"));
                                startActivityForResult(saveSettingIntent, REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // Adopts the service's current track and playback state into a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loaded) {
        // Called by PlaylistManagerReceiver with a freshly loaded or expanded playlist. If the
        // service already holds the activity's current playlist object, the index search is
        // skipped. If it holds some other playlist that does not match the loaded one, the method
        // returns without touching the service. Otherwise the loaded list is installed in the
        // service, after taking the service's playback state when the service had a playlist.
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureLoaded();
                if (!svcPlaylist.isSameAs(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Example: the service is on index 3 and a refresh inserted one new episode at
                    // the top. The loaded item at 3 is now a different episode, so indexOf finds
                    // the current item at 4. If the item objects no longer match at all,
                    // indexOfUri looks it up by uri instead.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // That index is trusted only while the loaded list still has the current
                    // item at that index. Otherwise the item is searched for in the loaded list,
                    // first as an item and then by uri. With no current item, no index is applied.
                    if (trackIndex == -1 || !AudioItem.isSameItem(
                            loaded.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loaded.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A not-found -1 fails isValidIndex, so the loaded list then keeps its own
                    // current index.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playback of a row. The index is set on the playlist before the playlist is handed to
     * the service. The PLAY intent carries the same index plus the cache's saved progress as
     * SEEK_TO when there is one (0 or more), so an episode resumes where it stopped. With no bound
     * service or no row at that position, only the index changes.
     */
    private void playEpisode(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayerActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.SEEK_TO", progress);
                }
            }
            // startService comes before any bind, so the service is a started service and keeps
            // playing after this screen unbinds in onStop. The bind is issued here only when no
            // connection exists.
            startService(intent);
            // Dropped so showStatusText looks the title view up again.
            trackTitleView = null;
            if (!audioBoundFlag) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks external storage, then the playlist, the index and the item, toasting the first
     * failure. Live streams cannot be saved. TYPE_RINGTONE also needs a phone radio, so on a
     * device whose phone type is NONE only notification and alarm sounds go through. The save
     * itself is delegated to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.calsazo.ShaikhAlzainMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.calsazo.ShaikhAlzainMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.calsazo.ShaikhAlzainMp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Any other type
     * throws IllegalArgumentException; the callers here pass only the three supported types.
     */
    private String ringtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * The category lower-cased plus _event, which gives podcast_event.
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Starts a manual refresh. A template playlist is stored as the manager's current playlist
     * before the EXPAND service is started. It has this screen's resource path, a manual trigger,
     * the current shuffle mode, repeat off and the episode class. The intent adds the ids of the
     * four track arrays, the json filename and a request to save after expanding. The indicator
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the receiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast15235_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.resourcePath = "Podcast15235/podcast_playlist_4";
        playlistExpander.triggerMode = Playlist.TriggerMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClass = "net.calsazo.ShaikhAlzainMp3.Podcast15235_Episode";
        Podcast15235_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15235_track_files);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15235_track_titles);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15235_track_descriptions);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15235_track_types);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", "Podcast15235_playlist.json");
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners; later calls
     * swap in the current playlist and cache. It then restores the saved scroll row. If the
     * service is bound it consumes pending autoplay; if not, the requests stay for
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheConnection(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is active, or when it is paused on a different
            // playlist, so a paused episode of this same playlist is not restarted. The index
            // request is cleared whether or not it played.
            if (pendingAutoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playEpisode(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playEpisode(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Looks first at the playlist's mode, then at the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the listIndex that saveScrollPosition stored in this activity's own preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state and current index when there is a
     * playlist. If no row is fully visible, for example a single row taller than the screen, the
     * layout manager returns NO_POSITION and row 0 is stored instead.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Prev, next
     * and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Each call starts a new task. On API 11 and later, AsyncTask.execute runs tasks one at a time
     * on a shared background thread, so overlapping requests queue rather than run together. Only
     * the newest task is kept for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
     * setAsRingtone uses this to refuse ringtones on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Queries whether the "external" storage (SD card) provided by the system is available.
     *
     * @return true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, so onCreateOptionsMenu can start the indicator once it finds the item.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu rebuild does not restart the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then starts the SAVE
     * service for the same json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.SAVE", null, this, Podcast15235_PlaylistManager.class);
        intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", "Podcast15235_playlist.json");
        Podcast15235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. The episode screen gets the
     * index, CLEAR_TOP so an episode screen already in the task is brought forward with the
     * screens above it cleared, and the playlist through the manager's static. The launch is
     * handed to AdLoader.launchWithAd.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast15235_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15235_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithAd(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Builds a row's context menu; each entry's item id is the row position and its group is the
     * action. Remote items that are neither file-cached nor in the cache get download, cancel,
     * stream and player control entries. Other items get play, pause, stop, rewind and delete
     * entries. With no bound cache service, only the header and the share entry appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        final int itemId = position;
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isFileCached() && !audioCacheService.isCached(item.uri)) {
                    // Example states: NONE gives both download entries, STREAMING gives only
                    // download-only, and QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give neither.
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState;
                        boolean canDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        MENU_GROUP_DOWNLOAD_AND_PLAY,
                                        itemId,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    MENU_GROUP_DOWNLOAD_ONLY,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is running.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(
                                MENU_GROUP_CANCEL_DOWNLOAD,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, playing, downloading
                    // or downloaded.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(
                                MENU_GROUP_STREAM,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    // Current means the service plays this playlist and this row is its current
                    // index. Pause needs active playback. Stop needs playing or paused, and so
                    // does the service-side rewind, which also needs a position above 0.
                    final boolean hasPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean isCurrent = hasPlaylist && playlist.isCurrentIndex(itemId);

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(
                                MENU_GROUP_PAUSE,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                MENU_GROUP_STOP,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A row that is not being played can only have its saved progress rewound,
                        // so the entry appears when that progress is above 0.
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local or cached items, the playlist's stored playback state picks the
                    // entries instead of a query to the service. Play shows unless this row is
                    // current and Playing. Pause shows for Playing or Preparing, and stop for any
                    // state except Stopped.
                    final boolean hasPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean isCurrent = hasPlaylist && playlist.isCurrentIndex(itemId);
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(
                                MENU_GROUP_PLAY,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    MENU_GROUP_PAUSE,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    MENU_GROUP_STOP,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    itemId,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache holds the item.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(
                                MENU_GROUP_DELETE,
                                itemId,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when enabled, whichever branch ran above.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The title string and EVENT_CATEGORY identify this screen to the base activity's analytics
     * hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static parentChecker with the material package name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, MATERIAL_PACKAGE_NAME);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a save after the write-settings screen closes. If settings can now be written and a
     * save is pending, startSaveWithPermission runs, and it may still ask for storage permission;
     * otherwise the pending save is dropped. Every result is passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        startSaveWithPermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 when there is no playlist. Prev and next go through the service only when it
     * plays this playlist; otherwise they just move the local index and redraw. Shuffle toggles
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The new mode is written only to the playlist, and the toast shows even when there is
            // no playlist.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item ids carry the row position, so -1 marks items that do not belong to a row, and those go
     * to the base class. Handled groups return true even when a check makes them do nothing.
     * Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            // Each sound group needs its feature switch, then the write-settings grant, then
            // storage permission. The settings step comes first and, through onActivityResult,
            // resumes into the storage step.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(RINGTONE_WRITE_REQUEST_ID, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_WRITE_REQUEST_ID, position);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(NOTIFICATION_WRITE_REQUEST_ID, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_WRITE_REQUEST_ID, position);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(ALARM_WRITE_REQUEST_ID, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_WRITE_REQUEST_ID, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getStationName(this, themeColor));
                            }
                            // The text goes out through a plain-text ACTION_SEND intent, so the
                            // system chooser picks the target.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play. A play PendingIntent with a fresh request code goes to the cache
            // service as its autoplay action. With the cache service bound, startDownload is
            // called directly. Otherwise the same request is sent as a DOWNLOAD intent, with
            // AUTOPLAY and the PendingIntent as extras. Live streams and local items are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", item.uri);
                                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", true);
                                intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only takes the same two routes, without autoplay.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", item.uri);
                            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups end in playEpisode, which also resumes from any saved cache progress.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playEpisode(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's playlist,
            // and the player is marked active before the action is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = hasPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlayerActive(true);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = hasPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlayerActive(true);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and resets the saved progress.
            // Other rows only have their saved progress reset, which needs the cache service. The
            // list is redrawn only when something was reset.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = hasPlaylist && playlist.isCurrentIndex(position);
                    boolean rewound = false;
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlayerActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The item is stored before showDialog(3), because onPrepareDialog reads trackInfoItem
            // to start the fetch.
            case MENU_GROUP_METADATA:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Delete goes to the bound cache service or, when it is unbound, as a DELETE intent.
            // The DELETED broadcast then shows a toast if the uri is in this playlist.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores the track info and refresh state, and reads the autoplay index
     * from the launching intent. It then gets a playlist by one of three routes: a manager load
     * for expandable playlists, an in-place build from the track arrays otherwise, or waiting for
     * a load or expansion already under way. Playlists that arrive later come through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15235_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationNames.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which counts as restoring track
            // info and sets the load age below to 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        if (!Podcast15235_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15235_track_types, R.array.Podcast15235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start gives 24 * 60 * 60 * 1000 = 86,400,000 ms, while a
                // restore with track info showing gives 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable playlist is built here from the four track arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.resourcePath = "Podcast15235/podcast_playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Podcast15235_track_files,
                        R.array.Podcast15235_track_titles,
                        R.array.Podcast15235_track_descriptions,
                        R.array.Podcast15235_track_types);
                resourceExpander.triggerMode = Playlist.TriggerMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.episodeClass = "net.calsazo.ShaikhAlzainMp3.Podcast15235_Episode";
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the playlist is
            // expandable; after recreation the restored values are kept. The indicator shows only
            // for an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast15235_track_types, R.array.Podcast15235_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast15235_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, and both OK and cancel clear
     * showingTrackInfo. Id 3 is the indeterminate progress dialog shown while info is fetched.
     * Cancelling it cancels the task and removes the dialog, so the next show builds it again.
     * onPrepareDialog runs before each show and fills or starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task, the cancel leaves the fields and the dialog as
                        // they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-shown action only when shareMenuVisible is set, and keeps refresh
     * only when needRefreshAction is set. If a refresh was asked for before the menu existed, its
     * indicator starts now. The base class's three-argument version finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // share
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Any intent built by a case is started after the switch. When handled
     * is false the item goes to the base class; that covers repeat items when there is no
     * playlist, and both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            // Opens the episode screen only when the service plays this playlist and a current
            // index is set; otherwise it shows the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (isCurrent && currentTrack != -1) {
                        intent = new Intent(this, Podcast15235_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast15235_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The scroll row is saved first, so updateAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Share text comes from the service's track title, unless it equals the no_track
            // string, plus the current uri. Failing that it uses describeItem on the playlist's
            // current item, and failing that the station name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeItem(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default: {
                handled = false;
                break;
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving the scroll row on every pause lets restoreScrollPosition return to it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs just before they show. For id 2, each optional section is shown
     * with its heading and line only when its text is non-empty: artist, album, year, stream stats
     * and description. For id 3 the fetch starts here, chosen by whether the item is live, an
     * asset or remote.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the text is laid out.
                        // trackInfoScrollY is 0 for new info and holds the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live item fetches stream info only when hasNewBadHtml reports the uri as new;
            // otherwise empty info is shown straight away.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        LiveTrackInfoTask.Callback liveCallback = new LiveTrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoFound(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        LiveTrackInfoTask task = new LiveTrackInfoTask(liveCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Callback for asset and remote tag reads. It clears the pending fetch and posts
                // the dialog swap, falling back to the item title when no tag title was found.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoFound(final String title, final String album,
                                                 final String artist, final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // The asset path is folder/uri, or the uri alone when the folder is null or empty;
                // folder audio and uri ep1.mp3 give audio/ep1.mp3. If the open fails, the fetch is
                // cleared and the progress dialog removed.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String name = item.uri;
                        String folder = playlist.folder;
                        String path;
                        if (folder == null || "".equals(folder)) {
                            path = name;
                        } else {
                            path = folder + "/" + name;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted step rather
                // than while it is being prepared.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    /**
     * goto_current_track is visible only when the service plays this playlist and that playlist
     * has a current index. The menu is invalidated after the service connects and after loads and
     * expansions, so this is worked out again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            goToCurrentItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. An empty result array means the request was
     * interrupted, and the save runs only on a grant. The pending values are cleared for every
     * request code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_WRITE_REQUEST_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_WRITE_REQUEST_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_WRITE_REQUEST_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED expands again, SAVED loads if the file is older than 24
     * hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast15235_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info and refresh state that onCreate reads back under the same keys. The
     * pending item is stored only while a fetch is under way. The dialog's scroll offset is read
     * from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds and registers everything that onStop releases. The audio bind creates the service if
     * needed but does not start it. The cache service is started first and then bound with
     * BIND_IMPORTANT, so it keeps running after onStop unbinds. If the cache is still bound, its
     * cache files are selected again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The requested flags stop a second bind if onStart runs again before the connection
        // callback arrives.
        if (!audioBoundFlag && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.ShaikhAlzainMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15235_cache.dat");
        }
        // Each receiver is registered only if it is missing, with the actions its onReceive
        // handles; onStop unregisters and nulls them.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart took, in a set order. The playlist is saved first. The adapter drops
     * the cache before the cache service is unbound. requestSave gets the cache reference before
     * it is set to null. View references are dropped and the refresh indicator stopped last.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast15235_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBoundFlag) {
            unbindService(audioConnection);
            audioBoundFlag = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheConnection(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A primary color of -1 from the swatch is ignored, so the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.calsazo.ShaikhAlzainMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.calsazo.ShaikhAlzainMp3.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the playlist, keep
     * the old shuffle mode, reset repeat to OFF, reconcile with the service and redraw, and LOADED
     * also saves the playlist back. NOT_LOADED falls back to an expansion. ERROR stops the
     * indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the playlist is replaced, so it compares against the old one. It
                // is false with no service, true when the service has no playlist, and otherwise
                // tells whether the service holds the same playlist. When it is true, the service
                // is given the new list afterwards.
                boolean isPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list inherits the shuffle mode of the
                // list it replaces.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Podcast15235_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // updateAdapter may start a pending autoplay now that the playlist is in
                    // place.
                    updateAdapter();

                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast15235.this.supportInvalidateOptionsMenu();
                }
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                            action)) {
                expandPlaylist();

            } else if (
                    "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                            action)) {
                boolean isPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast15235_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast15235.this.supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                            action)) {
                // nothing to do once the playlist is saved
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that PlaylistStatus does not define.
                String statusString = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list. A load of either cache
     * file starts a sync and redraws. A deletion shows a toast when the uri is in this playlist,
     * and errors that carry a message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                            "net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast15235.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast15235_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do for a cancelled download
            } else if ("net.calsazo.ShaikhAlzainMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast15235.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reacts to playback broadcasts, but drops every one while the service is not playing this
     * playlist, so another playlist's progress does not reach this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.calsazo.ShaikhAlzainMp3.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The maximum is refreshed from the service's duration on each update, so a
                    // track change resizes the bar. A missing position extra reads as 0.
                    int position = intent.getIntExtra(
                            "net.calsazo.ShaikhAlzainMp3.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }

            } else if (
                    "net.calsazo.ShaikhAlzainMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                            action)) {
                // now-playing text is not shown in this list
            } else if (
                    "net.calsazo.ShaikhAlzainMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are reflected through state changes
            } else if ("net.calsazo.ShaikhAlzainMp3.broadcast.ERROR".equals(action)) {
                // Error text replaces the status text and is kept across recreation.
                String errorText = intent.getStringExtra(
                        "net.calsazo.ShaikhAlzainMp3.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }

    }

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and with the
     * service's playback. It runs on AsyncTask's background thread and reads the activity's fields
     * once from there. It returns whether any entry changed, so the list is redrawn only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        public CacheSyncTask() {
        }


        @Override
        protected void onCancelled() {
        }

        /**
         * Works from one snapshot of the three fields. With no bound player it only reconciles
         * entries. A completed entry stays completed if downloads are allowed and its file exists;
         * otherwise it is marked incomplete. An incomplete DOWNLOADED entry becomes completed if
         * its file exists, or NONE if not. Any other state is left alone.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Taken once, so onStop or a new playlist does not change them under the loop
            final Playlist playlist = Podcast15235.this.playlist;
            final AudioCacheService audioCacheService = Podcast15235.this.audioCacheService;
            final AudioService audioService = Podcast15235.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Both checks must pass, so when the network policy forbids downloads, completed
                // entries are marked incomplete even though the file is on disk.
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();
                boolean allowAutoDownload = NetworkPolicy.isAutoDownloadAllowed();
                if (audioService == null) {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem status = audioCacheService.getCacheItem(uri);
                                if (status.completed) {
                                    if (allowDownload && cachedFileExists(status.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownload && cachedFileExists(status.filePath)) {
                                        audioCacheService.setCompleted(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With a bound player it runs the same reconciliation, then acts on the
                    // entry's state. Queued downloads start when auto download is allowed, stale
                    // PLAYING or STREAMING entries become STOPPED, and the current item's live
                    // state is written.
                    boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, hasPlaylist is false. The
                    // live-state step below is then skipped for every row, and any PLAYING or
                    // STREAMING entry here is set to STOPPED.
                    AudioItem currentItem = hasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameItem(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem status = audioCacheService.getCacheItem(uri);
                                if (status.completed) {
                                    if (!(allowDownload && cachedFileExists(status.filePath))) {
                                        audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowDownload && cachedFileExists(status.filePath)) {
                                        audioCacheService.setCompleted(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = status.state;
                                // Example: a QUEUED remote episode starts downloading when auto
                                // download is allowed, while a live stream in the same state is
                                // not downloaded.
                                if (allowAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!hasPlaylist || !isSameItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left alone when neither holds. Because this
                            // marks changed on each pass during playback, the list redraws after
                            // every sync.
                            if (hasPlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            }
            return changed;
        }

        /**
         * Runs on the main thread and redraws only for a run that was not cancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
