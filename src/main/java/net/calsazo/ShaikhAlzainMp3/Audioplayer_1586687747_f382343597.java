/*
 * Connects the shared AudioPlayerScreen to the playlist that
 * Audioplayer_1586687747_f382343597_PlaylistManager holds, and supplies the handlers that fill
 * dialog 2 with a track's details. When the base screen asks for a handler, it gets a new object
 * that holds this activity and the item. Apart from the failure handler, running one removes
 * dialog 3, forgets trackInfoTask, writes the six detail fields, copies them into the views, sets
 * detailsShown and shows dialog 2. For a live stream, the station's name goes into detailSong
 * instead of into the title. onMessage has to run before onShoutcastInfo, because the comment uses
 * statusMessage, which onMessage fills on failure, when no status arrived.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * An audio player screen whose playlist Audioplayer_1586687747_f382343597_PlaylistManager keeps.
 * Dialog 2 shows a track's title, artist, song, album, a comment and its address; for a live
 * stream, what the station plays as the song and the station's status as the comment.
 */
public class Audioplayer_1586687747_f382343597 extends AudioPlayerScreen {

    /**
     * The track details that dialog 2 shows.
     */
    String detailTitle;
    String detailArtist;
    String detailSong;
    String detailAlbum;
    String detailComment;
    String detailUrl;
    /**
     * True while dialog 2 shows a track's details.
     */
    boolean detailsShown;
    /**
     * Why the station of the live stream fetched last sent no status.
     */
    String statusMessage;

    /**
     * Passes the base screen this screen's action prefix, its manager class, its name and four
     * track array ids, all named after this class.
     */
    public Audioplayer_1586687747_f382343597() {
        super(Audioplayer_1586687747_f382343597_PlaylistManager.getActionPrefix(),
                Audioplayer_1586687747_f382343597_PlaylistManager.class, "Audioplayer_1586687747_f382343597",
                R.array.Audioplayer_1586687747_f382343597_track_files, R.array.Audioplayer_1586687747_f382343597_track_titles,
                R.array.Audioplayer_1586687747_f382343597_track_descriptions,
                R.array.Audioplayer_1586687747_f382343597_track_types);
    }

    /**
     * The manager class holds the current playlist, so both accessors only forward to it, and
     * loading goes through its buildLoadIntent.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1586687747_f382343597_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586687747_f382343597_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String playlistFilename) {
        return Audioplayer_1586687747_f382343597_PlaylistManager.buildLoadIntent(this, playlistFilename);
    }

    /**
     * Every factory call makes a new handler tied to the given item, so a late result still shows
     * that item's title and URL.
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

    @Override
    void updateTrackViews() {
        updateTrackViews(this);
    }

    /**
     * Resets the flag that each showing handler raises before it shows dialog 2.
     */
    @Override
    void onTrackInfoDismissed() {
        detailsShown = false;
    }

    /**
     * Shows in dialog 2 what the live stream's station tells: what it plays and its status; without
     * a status, why there is none.
     */
    static void handleShoutcastInfo(Audioplayer_1586687747_f382343597 activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        forgetTrackInfoTask(activity);
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        // What the station plays gets its own line under the song heading, so the title stays the
        // item's own title.
        activity.detailSong = info.getName();
        activity.detailAlbum = "";
        // Identity with the shared empty ShoutcastInfo marks a missing status. In that case the
        // comment is whatever failure text onMessage left in statusMessage, which can be null.
        activity.detailComment = info == ShoutcastInfo.empty() ? activity.statusMessage : activity.stationStatus(info);
        activity.detailUrl = item.uri;
        updateTrackViews(activity);
        activity.detailsShown = true;
        // This is cleared only after the line above has copied it into the comment.
        forgetStatusMessage(activity);
        activity.showDialog(2);
    }

    /**
     * Puts the detail fields into dialog 2's views, which it creates on first use.
     */
    static void updateTrackViews(Audioplayer_1586687747_f382343597 activity) {
        // Five lines follow the title: artist, song, album, comment and URL, each under its own
        // heading.
        View view = activity.trackInfoView(activity.detailTitle);
        showLine(view, R.id.info_artist, R.string.artist_heading, activity.detailArtist);
        showLine(view, R.id.info_song, R.string.song_heading, activity.detailSong);
        showLine(view, R.id.info_album, R.string.album_heading, activity.detailAlbum);
        showLine(view, R.id.info_comment, R.string.comment_heading, activity.detailComment);
        showLine(view, R.id.info_location, R.string.location_heading, activity.detailUrl);
    }

    /**
     * The fetch is over: its task is forgotten, so there is nothing left to cancel.
     */
    static void forgetTrackInfoTask(Audioplayer_1586687747_f382343597 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Forgets the station's error once a track's info is shown, so no later track shows it.
     */
    static void forgetStatusMessage(Audioplayer_1586687747_f382343597 activity) {
        activity.statusMessage = null;
    }

    /**
     * Forwards live track info results from LiveTrackInfoTask to the outer activity for the given
     * item.
     */
    static final class StationInfoListener implements LiveTrackInfoTask.OnDialogListener {
        StationInfoListener(final Audioplayer_1586687747_f382343597 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audioplayer_1586687747_f382343597 outer;

        final AudioItem item;

        @Override
        public final void onShoutcastInfo(final ShoutcastInfo response) {
            handleShoutcastInfo(this.outer, this.item, response);
        }

        @Override
        public final void onMessage(final String message, final int state) {
            // Only the two failure states update the status message; every other state is
            // ignored.
            if (state == LiveTrackInfoTask.STATE_NO_STATUS
                    || state == LiveTrackInfoTask.STATE_UNREACHABLE) {
                // When both failures come, the later message replaces the earlier one.
                this.outer.statusMessage = message;
            }
        }
    }

    /**
     * Receives the tags read from the item's audio file and shows them in dialog 2. A null result
     * still opens the dialog, with only the title and URL filled.
     */
    static final class FileInfoListener implements OnTrackInfoListener {
        FileInfoListener(final Audioplayer_1586687747_f382343597 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audioplayer_1586687747_f382343597 outer;

        final AudioItem item;

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dismisses dialog 3 before dialog 2 is shown with the new details.
            this.outer.removeDialog(3);
            forgetTrackInfoTask(this.outer);
            // The title and URL come from the playlist item, not from the tags.
            this.outer.detailTitle = this.item.title;
            if (info != null) {
                this.outer.detailArtist = info.artist;
                this.outer.detailSong = info.song;
                this.outer.detailAlbum = info.album;
            }
            else {
                // Without track info, the fields are blanked so values from a previous track do not
                // stay on screen.
                this.outer.detailArtist = "";
                this.outer.detailSong = "";
                this.outer.detailAlbum = "";
            }
            // The comment is always cleared, even when track info is present.
            this.outer.detailComment = "";
            this.outer.detailUrl = this.item.uri;
            // The views are filled before showDialog(2), so the dialog opens with these values and
            // not the previous track's.
            updateTrackViews(this.outer);
            this.outer.detailsShown = true;
            // A station failure text left over from an earlier stream is dropped here too.
            forgetStatusMessage(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows the details dialog for the item with only its title and URL filled in.
     */
    static final class NoInfoAction implements Runnable {
        NoInfoAction(final Audioplayer_1586687747_f382343597 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audioplayer_1586687747_f382343597 outer;

        final AudioItem item;

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            forgetTrackInfoTask(this.outer);
            // Dropping statusMessage before the fields are filled does no harm, because none of
            // them read it.
            forgetStatusMessage(this.outer);
            this.outer.detailTitle = this.item.title;
            // Artist, song, album and comment are blanked so no earlier track's values remain.
            this.outer.detailArtist = "";
            this.outer.detailSong = "";
            this.outer.detailAlbum = "";
            this.outer.detailComment = "";
            this.outer.detailUrl = this.item.uri;
            updateTrackViews(this.outer);
            this.outer.detailsShown = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Reports with a long toast, instead of dialog 2, that the details could not be fetched.
     * trackInfoTask, statusMessage and the detail fields are left as they are.
     */
    static final class InfoFailedAction implements Runnable {
        InfoFailedAction(final Audioplayer_1586687747_f382343597 outer) {
            this.outer = outer;
        }

        final Audioplayer_1586687747_f382343597 outer;

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
