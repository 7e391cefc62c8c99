/*
 * Feeds a MediaMetadataRetriever from an asset for the tag reading that FileTrackInfoTask does;
 * each constructor passes one listener kind and null for the other.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one of the app's asset files, opened by the caller; the task closes it.
 */
public class AssetTrackInfoTask extends FileTrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback, null);
    }

    public AssetTrackInfoTask(OnTrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            // An asset shares its descriptor with other content, so the offset and length bound
            // the read to this asset. The finally closes the descriptor even when setDataSource
            // throws.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
