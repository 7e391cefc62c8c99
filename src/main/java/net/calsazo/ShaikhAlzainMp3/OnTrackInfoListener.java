/*
 * FileTrackInfoTask calls onTrackInfo from onPostExecute whenever such a listener is set.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * Receives the tags of an audio file on the UI thread, or null when the file cannot be read.
 */
public interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
