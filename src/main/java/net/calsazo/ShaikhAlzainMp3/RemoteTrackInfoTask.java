/*
 * Reads an audio file's tags from an address through FileTrackInfoTask, which calls setDataSource
 * below. Each constructor gives the base either a Callback or an OnTrackInfoListener, and null for
 * the other.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a web address (or any other address the retriever opens).
 */
public class RemoteTrackInfoTask extends FileTrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback, null);
    }

    public RemoteTrackInfoTask(OnTrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Only the form with headers reads from the network.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
