/*
 * Installs the bundled SQLite database into a directory on an AsyncTask worker thread. install
 * starts the task, and doInBackground hands off to installInBackground. That method first checks
 * whether the database file already passes the version-table check and unzips the asset archive
 * only if it does not. While the work runs, a Handler reports progress every 5 seconds from the
 * growing file size. A final local broadcast carries success or failure, and on failure the
 * database file is deleted.
 */
package app.database;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;

import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseInstaller extends AsyncTask<String, Integer, String> {
    final String tag = DatabaseInstaller.class.getSimpleName(); // For logging
    String directory;
    String dbName = "jahtikartta.db";
    String dbPath;
    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the task, so
     * progress reports run on that thread.
     */
    private Handler handler = new Handler();
    private boolean running = false;

    private boolean isDatabaseCurrent() {
        SQLiteDatabase db = null;

        try {
            // An unopenable or missing file counts as not current, which leads to extraction.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException ex) {
            return false;
        }

        boolean upToDate = false;
        try {
            // Each row must name community or geopoint with version 2; the first other row ends
            // the loop as not current. Example: (community,2),(geopoint,2) gives true, while
            // (community,1) gives false. An empty table never enters the loop and stays false.
            Cursor cursor = db.rawQuery("SELECT * FROM version", null);
            cursor.moveToFirst();
            boolean allCurrent = false;
            while (!cursor.isAfterLast()) {
                String tableName = cursor.getString(0);
                int tableVersion = cursor.getInt(1);
                if ((tableName.equalsIgnoreCase("community") || tableName.equalsIgnoreCase("geopoint"))
                        && tableVersion == 2) {
                    cursor.moveToNext();
                    allCurrent = true;
                } else {
                    allCurrent = false;
                    break;
                }
            }
            cursor.close(); // Finally, close the cursor
            upToDate = allCurrent;
        } catch (SQLiteException ex) {
            TrackerLog.info(tag, "Caught an error");
        } catch (Exception ex) {
            TrackerLog.info(tag, "Caught unknown error");
        }
        // The database is closed whether or not the query succeeded.
        db.close();
        return upToDate;
    }


    public static void install(Context context, String directory) {
        new DatabaseInstaller().execute(directory);  // Starts the installation in a new thread
    }

    // Unpacks the bundled zip into the target directory. This method creates directory structure before unzipping
    private boolean extractAssetZip() {
        String fileList[];

        AssetManager assetManager = MapApp.getInstance().getAssets();

        try {
            // The asset list is only used for logging below.
            fileList = assetManager.list("");
        } catch (IOException e) {
            TrackerLog.debug(tag, "Failed to get asset file list.");
            return false;
        }
        try {
            if (fileList != null)
                for (String filename : fileList) {
                    TrackerLog.info(MapApp.getInstance().getString(R.string.app_name), filename);
                }

            // A missing asset throws IOException, which the catch turns into false.
            InputStream assetIs = assetManager.open("jahtikartta.db.zip");
            if (assetIs == null)
                return false;

            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(assetIs));
            ZipEntry ze = null;

            // Create output directories
            File outd = new File(directory);
            // The mkdirs result is ignored, and isDirectory decides instead, so an existing
            // directory is accepted.
            outd.mkdirs();
            if (!outd.isDirectory()) {
                TrackerLog.debug(tag, "Directory creation failed");
                return false;
            }
            String dir = directory + "/";

            byte[] buffer = new byte[4096];
            int len;
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                TrackerLog.info(tag, "Unzipping file " + fileName);

                File checkFile = new File(dir, fileName);
                // Entries whose canonical path falls outside the output directory, such as "../x",
                // are skipped.
                if (!checkFile.getCanonicalPath().startsWith(outd.getCanonicalPath() + File.separator)) {
                    TrackerLog.debug(tag, "Path traversal in file: " + fileName);
                    continue;
                }
                if (ze.isDirectory()) {
                    new File(dir + fileName).mkdirs();
                    continue;
                }
                // Existing files with the same name are overwritten.
                FileOutputStream fout = new FileOutputStream(dir + fileName);
                while ((len = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
                fout.close();
                zin.closeEntry();
            }
            zin.close();
            assetIs.close();
        } catch (IOException e) {
            TrackerLog.debug(tag, "Exception in unzipping");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Installs the database into the directory given as the only argument,
    // unless an up-to-date database is already there.
    protected String installInBackground(String... args) {
        // A wrong argument count returns without any result broadcast.
        if (args.length != 1) // Expecting one string with the path.
            return null;

        try {
            directory = args[0];
            // dbPath must be set before the progress runnable is posted, because reportProgress
            // and notifyResult read it.
            dbPath = directory + "/" + dbName;

            running = true;
            // The first report is posted at once, and each report then schedules the next while
            // running is true.
            handler.post(progressRunnable);

            if (isDatabaseCurrent()) {
                notifyResult(true);
            } else if(!extractAssetZip()) {
                notifyResult(false);
            } else {
                notifyResult(true);
            }
        } catch (Exception e) {
            TrackerLog.debug(tag, "Error during db install " + e.getMessage());
            notifyResult(false);
        }
        // Clearing the flag stops rescheduling, but a report that is already posted still runs
        // once.
        running = false;

        return null;
    }

    protected void onResult(String result) {
        // Hook called on the UI thread after the task finishes.
    }

    protected String doInBackground(String... strs) {
        return installInBackground(strs);
    }

    void reportProgress() {
        File file = new File(dbPath);
        // The percentage is taken against the constant 50216960; for example, 25108480 bytes gives
        // 50. The int cast truncates the value.
        float progress = ((float)file.length() / 50216960) * 100;
        TrackerLog.info(tag, "Progress " + progress + " Done " + file.length());

        Intent progressIntent = new Intent();
        progressIntent.setAction("DB_INSTALL_PROGRESS");
        progressIntent.putExtra("progress", (int)progress);
        LocalBroadcastManager.getInstance(MapApp.getInstance()).sendBroadcast(progressIntent);

        if (running) {
            handler.postDelayed(progressRunnable, 5 * 1000);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        public void run() {
            reportProgress();
        }
    };

    void notifyResult(boolean success) {
        // Delete the possibly partially unpacked file
        if (!success) {
            // Only the database file is removed; other extracted entries stay. delete returns
            // false if the file is absent.
            boolean rc = new File(dbPath).delete();
            TrackerLog.info(tag, "Install failed, file removed " + rc);
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction("DB_INSTALL_RESULT");
        resultIntent.putExtra("result", success);
        LocalBroadcastManager.getInstance(MapApp.getInstance()).sendBroadcast(resultIntent);

        TrackerLog.info(tag, "Install ok");

    }

    /**
     * Runs on the UI thread and passes the result, which installInBackground returns as null on
     * every path, to the onResult hook.
     */
    protected void onPostExecute(String result) {
        onResult(result);
    }
}
