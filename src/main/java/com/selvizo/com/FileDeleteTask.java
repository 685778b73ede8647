package com.selvizo.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file paths it is executed with, then tells its callback on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    } // doInBackground()

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    } // onPostExecute()

} // FileDeleteTask
