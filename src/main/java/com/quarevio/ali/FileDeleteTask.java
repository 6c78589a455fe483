/*
 * Deletes each given path in doInBackground and reports one combined result through
 * DeleteResultListener.
 */
package com.quarevio.ali;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried and one failed
            // delete makes the result false. With no paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null listener is allowed; the files are still deleted.
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
