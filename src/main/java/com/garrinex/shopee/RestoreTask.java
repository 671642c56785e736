/*
 * Restores from the fixed-name backup on a worker thread. The shopee.db entry is extracted over
 * dbPath first, then the prefs entry is read and handed to the fragment's settings import, whose
 * result is only logged. doInBackground returns the archive path or an error marker, and
 * onPostExecute reports true or false to the ResultCallback.
 */
package com.garrinex.shopee;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;

final class RestoreTask extends AsyncTask {
    final DataManagerFragment fragment;
    final String dbPath;
    final DataManagerFragment.ResultCallback callback;

    RestoreTask(DataManagerFragment dataManagerFragment, String dbPath, DataManagerFragment.ResultCallback resultCallback) {
        fragment = dataManagerFragment;
        this.dbPath = dbPath;
        callback = resultCallback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
        String zipPath;
        // The folder is created when missing; a new, empty folder then fails at openForRead with
        // ERR_FILE.
        if ((dir.exists()) || (dir.mkdirs())) {
            zipPath = dir.getAbsolutePath() + "/shopee_backup.shb";
            DataManagerFragment.ZipHelper zipper = fragment.new ZipHelper(zipPath);
            if (!zipper.openForRead()) {
                return "ERR_FILE";
            } else if (!zipper.extractEntry("shopee.db", dbPath)){
                zipper.close();
                return "ERR_FILE";
            } else {
                // restore settings
                String prefs = zipper.readEntry("prefs");
                Log.d(fragment.tag, "doInBackground: prefs -> " + fragment.prefs.importSettings(prefs));
                if (!zipper.close()) {
                    return "ERR_FILE";
                } else {
                    return zipPath;
                }
            }
        } else {
            return "ERR_DIR";
        }
    }

    @Override
    protected void onPostExecute(Object message) {
        String msg = (String) message;
        // Both markers report false, and any path reports true.
        switch (msg) {
            case "ERR_DIR":
                if (callback != null)
                    callback.onResult(false);
                break;
            case "ERR_FILE":
                if (callback != null)
                    callback.onResult(false);
                break;
            // DONE
            default:
                if (callback != null)
                    callback.onResult(true);
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Object[] objects) {
        // do nothing
    }
}
