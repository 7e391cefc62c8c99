/*
 * Lists a playlist's track titles and shows information on a tapped track. Subclasses supply the
 * manager service, the array resources and the info callbacks. On create, the screen registers for
 * the manager's local broadcasts and then starts the manager with a load intent. A LOADED or
 * EXPANDED broadcast fills the list from getCurrentPlaylist(), while NOT_LOADED sets a template
 * playlist as current and starts an EXPAND that saves its result. A tap opens progress dialog 3
 * and starts one info task, held in trackInfoTask so that cancelling the dialog or destroying the
 * screen can cancel it; the subclass callbacks then fill dialog 2 through trackInfoView and
 * showLine.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio player screen: the tracks of its playlist, which its own playlist manager loads from
 * the saved copy or expands from the screen's track arrays. A tap on a track shows what is known
 * of it (dialog 2): the tags of an audio file or the status of a live stream's station, fetched
 * while dialog 3 shows progress. Each screen names its manager, its arrays, the callbacks that
 * take the fetch's result and the fields that dialog 2 shows.
 */
public abstract class AudioPlayerScreen extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Prefix of every extra key sent to the manager; each extra's own suffix, such as FILENAME or
     * MAX_AGE_MILLISECS, is appended where it is put.
     */
    private static final String EXTRA = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.";

    /**
     * Joined directly to suffixes such as "broadcast.PLAYLIST_LOADED" and "action.EXPAND", so any
     * separator has to sit at the end of the prefix itself.
     */
    private final String manager;
    /**
     * Service class started by the EXPAND intent; the load intent comes from createLoadIntent
     * instead.
     */
    private final Class<? extends Service> managerClass;
    private final String name;
    private final int filesResId;
    /**
     * Array resource ids passed unchanged to the manager in the EXPAND extras; filesResId and
     * trackTypesResId also decide, through Playlist.isExpandable, whether the load gets a maximum
     * age.
     */
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    /**
     * Posts the subclass's no-info and failure runnables so they run after onItemClick has
     * returned rather than inside it.
     */
    private final Handler handler = new Handler();
    private ListView trackList;
    /**
     * Set only by the receiver, so it is null until the first LOADED or EXPANDED broadcast; the
     * list has no adapter before then, so no click can reach onItemClick with it null.
     */
    private Playlist playlist;
    /**
     * Inflated once by trackInfoView and reused for every dialog 2.
     */
    private View infoView;
    /**
     * The fetch in flight, visible to subclasses; the dialog 3 cancel path clears it, while
     * onDestroy only cancels it.
     */
    TrackInfoTask<?, ?> trackInfoTask;

    /**
     * LOADED and EXPANDED bring the manager's current playlist; NOT_LOADED (no saved copy, or a
     * stale one) has the track arrays expanded and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leaves the list unchanged here; it is filled by a later LOADED or
            // EXPANDED broadcast.
            if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            // The intent's extras are not read; the subclass's current playlist is taken as the
            // one the broadcast is about.
            playlist = getCurrentPlaylist();
            // Titles are copied in playlist order, so a list position equals the playlist index
            // later passed to getItem; e.g. 3 tracks give positions 0 to 2.
            String[] titles = new String[playlist.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = playlist.getItem(i).title;
            }
            // A new adapter replaces the old one on each broadcast, so a repeated LOADED just
            // redraws the titles.
            trackList.setAdapter(new ArrayAdapter<>(AudioPlayerScreen.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    /**
     * @param managerPrefix the action prefix of the screen's playlist manager
     * @param name the screen's name, which names its saved playlist and its asset folder
     */
    AudioPlayerScreen(String managerPrefix, Class<? extends Service> managerClass, String name,
                      int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.manager = managerPrefix;
        this.managerClass = managerClass;
        this.name = name;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String playlistFilename);

    abstract LiveTrackInfoTask.OnDialogListener onStationInfo(AudioItem item);

    abstract OnTrackInfoListener onFileInfo(AudioItem item);

    /**
     * Shows dialog 2 for an item that has nothing to fetch.
     */
    abstract Runnable onNoInfo(AudioItem item);

    /**
     * Tells that the fetch could not start.
     */
    abstract Runnable onInfoFailed();

    /**
     * Puts the screen's info fields into dialog 2's views.
     */
    abstract void updateTrackViews();

    abstract void onTrackInfoDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the service is started below means even the first broadcast is
        // received; the receiver stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The file name comes from name, e.g. "lectures" gives "lectures_playlist.json";
        // expandPlaylist saves under the same name, so the next load finds that copy.
        Intent load = createLoadIntent(name + "_playlist.json");
        // A feed's episodes change, so its copy is expanded again after a day; a fixed list keeps
        // its saved copy.
        if (Playlist.isExpandable(this, trackTypesResId, filesResId)) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the extra a long.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        }
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The template set as current gives the expanded playlist its id and title.
     */
    private void expandPlaylist() {
        // Only resourcePath is filled in, from the screen's name; the track arrays reach the
        // manager through the extras below.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.resourcePath = name;
        setCurrentPlaylist(template.build());
        // SAVE_AFTER_EXPANDING with the same FILENAME as the load intent lets a later onCreate
        // load the saved copy instead of expanding again.
        startService(new Intent(manager + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId)
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Fetches the info of the tapped track under dialog 3: a live stream's station status, or the
     * tags of a remote or asset file. A file that no task reads has only its title and address to
     * show; an asset that cannot be opened ends in a message.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the titles array built from this same playlist, so it is a valid
        // playlist index.
        AudioItem item = playlist.getItem(position);
        // Shown before any branch, so every path, including the posted no-info and failure
        // runnables, runs with the progress dialog up.
        showDialog(3);
        // Live items are checked first, so a live stream gets the station task whatever else the
        // item is.
        if (item.source.isLive()) {
            LiveTrackInfoTask task = new LiveTrackInfoTask(this, onStationInfo(item));
            // Stored before execute, so a cancel from dialog 3 or onDestroy can reach the task as
            // soon as it starts.
            trackInfoTask = task;
            task.execute(item.uri);
            return;
        }
        OnTrackInfoListener listener = onFileInfo(item);
        if (item.isRemote()) {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                // With a folder, e.g. uri "a.mp3" and folder "talks", this opens "talks/a.mp3";
                // with an empty or null folder it opens just "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                // When openFd throws, no task starts and the failure runnable is posted instead.
                handler.post(onInfoFailed());
            }
        } else {
            handler.post(onNoInfo(item));
        }
    }

    /**
     * 2 is the track info, 3 the progress while it is fetched; cancelling 3 drops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps a dialog it created until removeDialog, so this branch runs on the
        // first showDialog(3) after each removal.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    // Cleared so later code sees no fetch in flight.
                    trackInfoTask = null;
                    // Dropping the kept instance makes the next showDialog(3) build a fresh
                    // progress dialog.
                    removeDialog(3);
                }
            });
            return progress;
        }
        if (id == 2) {
            // Runs only when the Activity creates dialog 2, and the view set below is whatever
            // trackInfoView has inflated by then.
            updateTrackViews();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onTrackInfoDismissed();
                        }
                    })
                    .create();
        }
        // Other ids fall through to the Activity's default.
        return super.onCreateDialog(id);
    }

    /**
     * The status lines of a live stream's station.
     */
    String stationStatus(ShoutcastInfo info) {
        // Any nonzero online counts as online; the five lines (status, current and unique
        // listeners, peak, max, bitrate) are joined with newlines.
        return TextUtils.join("\n", new String[]{
                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners),
                getString(R.string.metadata_peak_listeners, info.peakListeners),
                getString(R.string.metadata_max_listeners, info.maxListeners),
                getString(R.string.metadata_bitrate, info.bitrate)});
    }

    /**
     * Dialog 2's view, created on first use, with its title set.
     */
    View trackInfoView(String title) {
        // The same view serves every track, which is why showLine sets each line's visibility
        // every time.
        if (infoView == null) {
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_player_track_info, null);
        }
        ((TextView) infoView.findViewById(R.id.info_title)).setText(TextUtils.isEmpty(title)
                ? getString(R.string.track_has_no_title) : title);
        return infoView;
    }

    /**
     * Shows the value after its heading, or hides the line when there is no value.
     */
    static void showLine(View info, int id, int heading, String value) {
        TextView line = (TextView) info.findViewById(id);
        // The text is set even when value is empty and the line is then hidden, so a line shown
        // again never carries an older value.
        line.setText(info.getContext().getString(R.string.track_info_line, info.getContext().getString(heading), value));
        // Null and empty both hide the line.
        line.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }
}
