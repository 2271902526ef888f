/*
 * Runs File.delete for the first path on a background thread; the callback, when given, gets false
 * for a file that was missing or could not be removed.
 */
package com.miritix.amakyedede;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a background thread and reports, on the main thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void deleteCallback(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any others are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.deleteCallback(result);
        }
    }
}
