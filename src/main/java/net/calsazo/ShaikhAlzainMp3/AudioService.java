package net.calsazo.ShaikhAlzainMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. (Skeleton: the playback issue completes it.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * A playlist manager loaded a playlist from its saved file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
