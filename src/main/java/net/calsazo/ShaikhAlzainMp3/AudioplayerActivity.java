/*
 * Connects the shared AudioPlayerScreen to the playlist that AudioplayerPlaylistManager holds, and
 * supplies the handlers that fill dialog 2 with a track's info. The base screen asks
 * onStationInfo, onFileInfo, onNoInfo or onInfoFailed for a handler, and each handler keeps this
 * activity and the item. Apart from the failure handler, each one does the same steps when it
 * runs: it removes dialog 3, forgets trackInfoTask, writes the six info fields, pushes them into
 * the views with updateTrackViews, sets infoDialogShown and shows dialog 2. For a live stream,
 * onMessage has to arrive before onShoutcastInfo, because the comment falls back to the failure
 * text that onMessage stores in shoutcastError.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * An audio player screen whose playlist AudioplayerPlaylistManager keeps. Dialog 2 shows a track's
 * title, artist, album, genre, a comment and its address; for a live stream, what the station
 * plays under the title and the station's status as the comment.
 */
public class AudioplayerActivity extends AudioPlayerScreen {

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

    /**
     * Gives the base screen this screen's action prefix, its playlist manager class, its name and
     * the ids of its four track arrays. These resource names must exist, or the code does not
     * compile.
     */
    public AudioplayerActivity() {
        super(AudioplayerPlaylistManager.getActionPrefix(), AudioplayerPlaylistManager.class, "AudioplayerActivity",
                R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types);
    }

    /**
     * AudioplayerPlaylistManager holds the playlist, not this activity, so the getter and the
     * setter only forward to it.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String playlistFilename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, playlistFilename);
    }

    /**
     * Each factory returns a new handler bound to this activity and to the item asked about. So
     * the result is shown under that item's title and address, even if another track is current by
     * then.
     */
    @Override
    LiveTrackInfoTask.OnDialogListener onStationInfo(AudioItem item) {
        return new StationInfoListener(this, item);
    }

    @Override
    OnTrackInfoListener onFileInfo(AudioItem item) {
        return new FileInfoListener(this, item);
    }

    @Override
    Runnable onNoInfo(AudioItem item) {
        return new NoInfoAction(this, item);
    }

    @Override
    Runnable onInfoFailed() {
        return new InfoFailedAction(this);
    }

    /**
     * Lets the base screen refresh dialog 2's views from the fields already stored here.
     */
    @Override
    void updateTrackViews() {
        updateTrackViews(this);
    }

    @Override
    void onTrackInfoDismissed() {
        // Undoes the true that every showing handler sets just before showDialog(2).
        infoDialogShown = false;
    }

    /**
     * Shows in dialog 2 what the live stream's station tells: the stream's title followed by what
     * it plays, and the station's status; without a status, why there is none.
     */
    static void handleShoutcastInfo(AudioplayerActivity activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        forgetTrackInfoTask(activity);
        String playing = info.getName();
        // When a station names what it plays, the name goes below a blank line. For example, the
        // title Radio and the name Evening show give Radio, a blank line, then Evening show. An
        // empty name leaves the title alone.
        activity.infoTitle = playing.length() > 0 ? item.title + "\n\n" + playing : item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        // The shared empty ShoutcastInfo is compared by identity and means no status came. The
        // comment then takes the failure text that onMessage stored, which is null if no failure
        // was reported.
        activity.infoComment = info == ShoutcastInfo.empty() ? activity.shoutcastError : activity.stationStatus(info);
        activity.infoLocation = item.uri;
        updateTrackViews(activity);
        activity.infoDialogShown = true;
        // This must come after the read above, or the stored failure text would be lost before it
        // is shown.
        forgetShoutcastError(activity);
        activity.showDialog(2);
    }

    /**
     * Puts the info fields into dialog 2's views, which it creates on first use.
     */
    static void updateTrackViews(AudioplayerActivity activity) {
        // The title goes to trackInfoView, and each of the other five fields goes to its own view
        // id under its own heading.
        View view = activity.trackInfoView(activity.infoTitle);
        showLine(view, R.id.info_artist, R.string.artist_heading, activity.infoArtist);
        showLine(view, R.id.info_album, R.string.album_heading, activity.infoAlbum);
        showLine(view, R.id.info_genre, R.string.genre_heading, activity.infoGenre);
        showLine(view, R.id.info_comment, R.string.comment_heading, activity.infoComment);
        showLine(view, R.id.info_location, R.string.location_heading, activity.infoLocation);
    }

    /**
     * The fetch is over: its task is forgotten, so there is nothing left to cancel.
     */
    static void forgetTrackInfoTask(AudioplayerActivity activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Forgets the station's error once a track's info is shown, so no later track shows it.
     */
    static void forgetShoutcastError(AudioplayerActivity activity) {
        activity.shoutcastError = null;
    }

    /**
     * Takes what the live stream's station tells, or why it tells nothing.
     */
    static final class StationInfoListener implements LiveTrackInfoTask.OnDialogListener {
        final AudioplayerActivity activity;
        final AudioItem item;

        StationInfoListener(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only the two failures of the fetch keep the message in shoutcastError; any other
            // message is dropped.
            if ((code == LiveTrackInfoTask.STATE_NO_STATUS)
                    || (code == LiveTrackInfoTask.STATE_UNREACHABLE)) {
                // When several failures arrive, only the last message is kept.
                this.activity.shoutcastError = message;
            }
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            handleShoutcastInfo(this.activity, this.item, info);
        }
    }

    /**
     * Takes the tags of the item's audio file.
     */
    static final class FileInfoListener implements OnTrackInfoListener {
        final AudioplayerActivity activity;
        final AudioItem item;

        FileInfoListener(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            forgetTrackInfoTask(this.activity);
            // The title always comes from the playlist item, never from the file's tags.
            this.activity.infoTitle = this.item.title;
            // Without track info, artist, album and genre are blanked rather than left over from an
            // earlier item.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // The comment is always cleared, and title and location always come from the item.
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.uri;
            // The views are filled before the flag is set and dialog 2 is shown, so the dialog
            // opens with this track's values.
            updateTrackViews(this.activity);
            this.activity.infoDialogShown = true;
            // The station error is dropped on this path too, so it cannot reach a later stream's
            // dialog.
            forgetShoutcastError(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 for an item that has nothing to fetch.
     */
    static final class NoInfoAction implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        NoInfoAction(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            forgetTrackInfoTask(this.activity);
            // Clearing the error this early does no harm here, because none of the fields below
            // read it.
            forgetShoutcastError(this.activity);
            // Same fields as the track-info path when no info is found: only title and location are
            // filled, the rest are blank.
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.uri;
            updateTrackViews(this.activity);
            this.activity.infoDialogShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Tells that the fetch could not start.
     */
    static final class InfoFailedAction implements Runnable {
        final AudioplayerActivity activity;

        InfoFailedAction(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed. trackInfoTask, shoutcastError and the info fields stay as
            // they were.
            this.activity.removeDialog(3);
            // No info dialog is shown on this path.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
