/*
 * Runs File.delete in the background and hands its result to the callback on the main thread.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file (execute(path)) off the main thread and reports on the main thread whether it
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A result of false covers a missing file as well as one that
        // could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
