/*
 * Deletes each given path on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.cyvinia.gururandhawa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done if it was deleted or is already absent, and &= keeps false
            // after any failure. No paths give true; one deleted path plus one missing path also
            // gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, in which case the result is dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
