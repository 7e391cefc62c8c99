/*
 * Turns one audio file into tag values in two steps. doInBackground points a fresh retriever at
 * the first parameter through the subclass's setDataSource and builds a TrackInfo, or null on any
 * failure. onPostExecute then hands that result to one receiver.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file with MediaMetadataRetriever and hands them either to a Callback
 * (the podcast screen) or to an OnTrackInfoListener (the audio-player screens, which get null for a
 * file that cannot be read). The subclasses only say where the file is.
 */
abstract class FileTrackInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {

    /**
     * Only one receiver is used: a non-null listener always wins, so callback is read only when
     * listener is null and must then be set.
     */
    private final Callback callback;
    private final OnTrackInfoListener listener;

    FileTrackInfoTask(Callback callback, OnTrackInfoListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params file) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            // Any failure, from an unreadable file to a bad path, becomes a null result instead of
            // an exception on the background thread.
            return null;
        } finally {
            try {
                // Runs on every path, so the retriever is freed even when reading failed.
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        } else if (info == null) {
            callback.onTrackInfoFound(null, null, null, null);
        } else {
            // Genre is read but not passed on here; a tag missing from the file arrives as null,
            // since extractMetadata gives null for an absent key.
            callback.onTrackInfoFound(info.song, info.album, info.artist, info.year);
        }
    }
}
