/*
 * Moves the Jahtikartta directory under the first root to the same name under the second root,
 * recursing through subdirectories. For each file it tries a rename first and falls back to copy
 * then delete. A file counter drives progress broadcasts at every hundredth file, plus one final
 * count. The last failing path is kept in error and passed to the delegate's onError when the move
 * did not fully succeed; otherwise onComplete runs.
 */
package com.evbelor.util;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.main.MapApp;

import java.io.File;

/**
 * Moves the app directory (Jahtikartta) from one storage root to another in the background.
 * Sends FILE_MOVE_PROGRESS (String extra progress: files moved so far) and FILE_MOVE_RESULT
 * (boolean extra result), then tells the delegate.
 */
public class FileMoveTask extends AsyncTask<String, String, Boolean> {

    public interface MoveCallback {
        void onError(String message);

        void onComplete();
    }

    private MoveCallback delegate;
    private String error;
    private int moved = 0;

    public void setDelegate(MoveCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(String... roots) {
        // roots[0] is the source root and roots[1] the destination root.
        boolean ok = move(new File(roots[0], "Jahtikartta"), new File(roots[1], "Jahtikartta"));
        publishProgress(Integer.toString(moved));
        return ok;
    }

    private boolean move(File from, File to) {
        if (!from.exists()) {
            // A missing source counts as success, since there is nothing to move.
            return true;
        }
        if (from.isDirectory()) {
            to.mkdirs();
            boolean ok = true;
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    // move is evaluated before && ok, so one failing child does not stop the rest
                    // from being moved.
                    ok = move(child, new File(to, child.getName())) && ok;
                }
            }
            // The source directory is deleted only when all its children moved; after a failure it
            // stays, holding whatever is left.
            if (ok && !from.delete()) {
                error = from.getAbsolutePath();
                ok = false;
            }
            return ok;
        }
        if (!from.renameTo(to) && !(FileUtils.copyFile(from, to) && from.delete())) {
            error = from.getAbsolutePath();
            return false;
        }
        // Only files are counted; for example, 250 files send progress at 100 and 200, then 250
        // from doInBackground.
        if (++moved % 100 == 0) {
            publishProgress(Integer.toString(moved));
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        Intent intent = new Intent("FILE_MOVE_PROGRESS");
        intent.putExtra("progress", progress[0]);
        LocalBroadcastManager.getInstance(MapApp.getInstance()).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        Intent intent = new Intent("FILE_MOVE_RESULT");
        intent.putExtra("result", ok.booleanValue());
        LocalBroadcastManager.getInstance(MapApp.getInstance()).sendBroadcast(intent);
        if (delegate != null) {
            if (ok) {
                delegate.onComplete();
            } else {
                delegate.onError(error);
            }
        }
    }
}
