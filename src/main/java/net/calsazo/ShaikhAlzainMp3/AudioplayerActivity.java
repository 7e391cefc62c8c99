package net.calsazo.ShaikhAlzainMp3;

import android.app.Dialog;
import android.app.ProgressDialog;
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
 * An audio player screen: the tracks of its playlist, which AudioplayerPlaylistManager loads from
 * the saved copy or expands from the track arrays. A tap on a track shows what is known of it
 * (dialog 2): the tags of an audio file or the status of a live stream's station, fetched while
 * dialog 3 shows progress.
 */
public class AudioplayerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String MANAGER = AudioplayerPlaylistManager.getActionPrefix();
    private static final String EXTRA = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "AudioplayerActivity_playlist.json";

    /**
     * The track info that dialog 2 shows.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True while dialog 2 shows a track's info.
     */
    boolean infoDialogShown;
    /**
     * Why the station of the live stream fetched last sent no status.
     */
    String shoutcastError;

    private final Handler handler = new Handler();
    private ListView trackList;
    private Playlist playlist;
    private View infoView;
    private TrackInfoTask<?, ?> trackInfoTask;

    /**
     * LOADED and EXPANDED bring the manager's current playlist; NOT_LOADED (no saved copy, or a
     * stale one) has the track arrays expanded and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
            String[] titles = new String[playlist.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = playlist.getItem(i).title;
            }
            trackList.setAdapter(new ArrayAdapter<>(AudioplayerActivity.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        Intent load = AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // A feed's episodes change, so its copy is expanded again after a day; a fixed list keeps
        // its saved copy.
        if (Playlist.isExpandable(this, R.array.AudioplayerActivity_track_types, R.array.AudioplayerActivity_track_files)) {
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
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.resourcePath = "AudioplayerActivity";
        AudioplayerPlaylistManager.setCurrentPlaylist(template.build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.AudioplayerActivity_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.AudioplayerActivity_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.AudioplayerActivity_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.AudioplayerActivity_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Fetches the info of the tapped track under dialog 3: a live stream's station status, or the
     * tags of a remote or asset file. A file that no task reads has only its title and address to
     * show; an asset that cannot be opened ends in a message.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = playlist.getItem(position);
        showDialog(3);
        if (item.source.isLive()) {
            LiveTrackInfoTask task = new LiveTrackInfoTask(this, new AudioplayerActivity$16(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
        }
        OnTrackInfoListener listener = new AudioplayerActivity$17(this, item);
        if (item.isRemote()) {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                handler.post(new AudioplayerActivity$19(this));
            }
        } else {
            handler.post(new AudioplayerActivity$18(this, item));
        }
    }

    /**
     * 2 is the track info, 3 the progress while it is fetched; cancelling 3 drops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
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
                    access$5400(AudioplayerActivity.this);
                    removeDialog(3);
                }
            });
            return progress;
        }
        if (id == 2) {
            access$5100(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            infoDialogShown = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows in dialog 2 what the live stream's station tells: the stream's title followed by what
     * it plays, and the station's status; without a status, why there is none.
     */
    static void access$3300(AudioplayerActivity activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        access$5400(activity);
        String playing = info.getName();
        activity.infoTitle = playing.length() > 0 ? item.title + "\n\n" + playing : item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = info == ShoutcastInfo.empty() ? activity.shoutcastError : TextUtils.join("\n", new String[]{
                activity.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
                activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners),
                activity.getString(R.string.metadata_peak_listeners, info.peakListeners),
                activity.getString(R.string.metadata_max_listeners, info.maxListeners),
                activity.getString(R.string.metadata_bitrate, info.bitrate)});
        activity.infoLocation = item.uri;
        access$5100(activity);
        activity.infoDialogShown = true;
        access$5600(activity);
        activity.showDialog(2);
    }

    /**
     * Puts the info fields into dialog 2's views, which it creates on first use.
     */
    static void access$5100(AudioplayerActivity activity) {
        if (activity.infoView == null) {
            activity.infoView = LayoutInflater.from(activity).inflate(R.layout.audio_player_track_info, null);
        }
        View view = activity.infoView;
        ((TextView) view.findViewById(R.id.info_title)).setText(TextUtils.isEmpty(activity.infoTitle)
                ? activity.getString(R.string.track_has_no_title) : activity.infoTitle);
        showLine(view, R.id.info_artist, R.string.artist_heading, activity.infoArtist);
        showLine(view, R.id.info_album, R.string.album_heading, activity.infoAlbum);
        showLine(view, R.id.info_genre, R.string.genre_heading, activity.infoGenre);
        showLine(view, R.id.info_comment, R.string.comment_heading, activity.infoComment);
        showLine(view, R.id.info_location, R.string.location_heading, activity.infoLocation);
    }

    /**
     * The fetch is over: its task is forgotten, so there is nothing left to cancel.
     */
    static void access$5400(AudioplayerActivity activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Forgets the station's error once a track's info is shown, so no later track shows it.
     */
    static void access$5600(AudioplayerActivity activity) {
        activity.shoutcastError = null;
    }

    /**
     * Shows the value after its heading, or hides the line when there is no value.
     */
    private static void showLine(View info, int id, int heading, String value) {
        TextView line = (TextView) info.findViewById(id);
        line.setText(info.getContext().getString(R.string.track_info_line, info.getContext().getString(heading), value));
        line.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }
}
