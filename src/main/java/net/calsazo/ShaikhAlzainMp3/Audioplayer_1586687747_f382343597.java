package net.calsazo.ShaikhAlzainMp3;

import android.content.Intent;
import android.view.View;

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

    public Audioplayer_1586687747_f382343597() {
        super(Audioplayer_1586687747_f382343597_PlaylistManager.getActionPrefix(),
                Audioplayer_1586687747_f382343597_PlaylistManager.class, "Audioplayer_1586687747_f382343597",
                R.array.Audioplayer_1586687747_f382343597_track_files, R.array.Audioplayer_1586687747_f382343597_track_titles,
                R.array.Audioplayer_1586687747_f382343597_track_descriptions,
                R.array.Audioplayer_1586687747_f382343597_track_types);
    }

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

    @Override
    LiveTrackInfoTask.OnDialogListener onStationInfo(AudioItem item) {
        return new Audioplayer_1586687747_f382343597$16(this, item);
    }

    @Override
    OnTrackInfoListener onFileInfo(AudioItem item) {
        return new Audioplayer_1586687747_f382343597$17(this, item);
    }

    @Override
    Runnable onNoInfo(AudioItem item) {
        return new Audioplayer_1586687747_f382343597$18(this, item);
    }

    @Override
    Runnable onInfoFailed() {
        return new Audioplayer_1586687747_f382343597$19(this);
    }

    @Override
    void updateTrackViews() {
        updateTrackViews(this);
    }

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
        clearTrackState(activity);
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailSong = info.getName();
        activity.detailAlbum = "";
        activity.detailComment = info == ShoutcastInfo.empty() ? activity.statusMessage : activity.stationStatus(info);
        activity.detailUrl = item.uri;
        updateTrackViews(activity);
        activity.detailsShown = true;
        resetPlaybackState(activity);
        activity.showDialog(2);
    }

    /**
     * Puts the detail fields into dialog 2's views, which it creates on first use.
     */
    static void updateTrackViews(Audioplayer_1586687747_f382343597 activity) {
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
    static void clearTrackState(Audioplayer_1586687747_f382343597 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Forgets the station's error once a track's info is shown, so no later track shows it.
     */
    static void resetPlaybackState(Audioplayer_1586687747_f382343597 activity) {
        activity.statusMessage = null;
    }
}
