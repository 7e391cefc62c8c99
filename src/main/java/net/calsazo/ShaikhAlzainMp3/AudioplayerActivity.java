package net.calsazo.ShaikhAlzainMp3;

import android.content.Intent;
import android.view.View;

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

    public AudioplayerActivity() {
        super(AudioplayerPlaylistManager.getActionPrefix(), AudioplayerPlaylistManager.class, "AudioplayerActivity",
                R.array.AudioplayerActivity_track_files, R.array.AudioplayerActivity_track_titles,
                R.array.AudioplayerActivity_track_descriptions, R.array.AudioplayerActivity_track_types);
    }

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

    @Override
    LiveTrackInfoTask.OnDialogListener onStationInfo(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    OnTrackInfoListener onFileInfo(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    Runnable onNoInfo(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    Runnable onInfoFailed() {
        return new AudioplayerActivity$19(this);
    }

    @Override
    void updateTrackViews() {
        access$5100(this);
    }

    @Override
    void onTrackInfoDismissed() {
        infoDialogShown = false;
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
        activity.infoComment = info == ShoutcastInfo.empty() ? activity.shoutcastError : activity.stationStatus(info);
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
    static void access$5400(AudioplayerActivity activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Forgets the station's error once a track's info is shown, so no later track shows it.
     */
    static void access$5600(AudioplayerActivity activity) {
        activity.shoutcastError = null;
    }
}
