/*
 * Builds a backup archive on a worker thread and reports the outcome. The database file at dbPath
 * and the settings exported by the fragment go into a time-stamped .shb file in the Shopee folder
 * on external storage. That file is then copied to the fixed name shopee_backup.shb.
 * doInBackground returns the archive path or an ERR_DIR or ERR_FILE marker, and onPostExecute
 * turns it into true or false for the ResultCallback.
 */
package com.garrinex.shopee;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.Date;

final class BackupTask extends AsyncTask {
    final DataManagerFragment fragment;
    final String dbPath;
    final DataManagerFragment.ResultCallback callback;

    BackupTask(DataManagerFragment dataManagerFragment, String dbPath, DataManagerFragment.ResultCallback resultCallback) {
        fragment = dataManagerFragment;
        this.dbPath = dbPath;
        callback = resultCallback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
        String zipPath;
        String baseZipPath;
        if ((dir.exists()) || (dir.mkdirs())) {
            // The stamp is the time in whole seconds, so a clock of 12345678 ms gives
            // shopee_backup_12345.shb.
            zipPath = dir.getAbsolutePath() + "/shopee_backup_" + (new Date().getTime() / 1000) + ".shb";
            baseZipPath = dir.getAbsolutePath() + "/shopee_backup.shb";
            DataManagerFragment.ZipHelper zipper = fragment.new ZipHelper(zipPath);
            if (zipper.openForWrite()) {
                // The || stops at the first failure, so settings are added only after the database
                // entry. That entry is named after the last segment of dbPath, and RestoreTask
                // extracts shopee.db. A half-written archive is closed and then deleted.
                if ((!zipper.addFile(dbPath)) || (!zipper.addText("prefs", fragment.prefs.exportSettings()))) {
                    zipper.close();
                    new File(zipPath).delete();
                    return "ERR_FILE";
                } else if (!zipper.close()) {
                    return "ERR_FILE";
                } else {
                    // also keep a copy under the fixed backup name, the one a restore reads
                    if (!DataManagerFragment.copyFile(zipPath, baseZipPath))
                        return "ERR_FILE";
                    return zipPath;
                }
            } else {
                return "ERR_FILE";
            }
        } else {
            return "ERR_DIR";
        }
    }

    @Override
    protected void onPostExecute(Object message) {
        String msg = (String) message;
        // Any result other than the two markers is an archive path and counts as success;
        // doInBackground never returns null.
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
