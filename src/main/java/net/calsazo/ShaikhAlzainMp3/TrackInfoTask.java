/*
 * Fixes the progress type to Void and leaves parameters and result to subclasses. Callback's
 * arguments come in the order title, album, artist, year, which differs from the order of
 * TrackInfo's fields.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.AsyncTask;

/**
 * A fetch of what is known about a track, run off the UI thread. The screens keep every kind in
 * one field so that closing the progress dialog or leaving the screen can cancel it; a cancelled
 * task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of an audio file on the UI thread. A tag the file lacks is null, and so is
     * every tag of a file that cannot be read.
     */
    public interface Callback {
        void onTrackInfoFound(String title, String album, String artist, String year);
    }
}
