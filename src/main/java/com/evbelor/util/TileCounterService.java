/*
 * Foreground service that walks the tile directory recursively and sums the sizes of all files. If
 * the total reaches the maximum cache size, it deletes the files with the oldest modification
 * times until the total drops to the limit. It then broadcasts the size locally and stores it in
 * TileWriter. startCounting is the entry point and is throttled by the age of the last count. The
 * static counting flag stops overlapping runs. stopRequested makes the walks return early with a
 * partial size.
 */
package com.evbelor.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

import app.map.tiles.TileDirectory;
import app.map.tiles.TileWriter;

import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TileCounterService extends IntentService {


    private int tileCount = 0;
    private static final String TAG = TileCounterService.class.getSimpleName();
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so startCounting can check it without an instance. It is true only while
     * onHandleIntent is running.
     */
    static boolean counting = false;
    /**
     * While set, listing, sizing and trimming return at their next check. onHandleIntent clears it
     * after each run.
     */
    static boolean stopRequested = false;
    /**
     * Result of the last run. broadcastCacheSize sends this value.
     */
    long cacheSize = 0;

    public TileCounterService() {
        super("TileCounterService");
    }

    /**
     * age is in seconds since the stored last count time. With the cache under its limit, counts
     * less than an hour old are skipped; any count less than five minutes old is skipped as well.
     * For example, at age 1200 the run is skipped when the cache is under the limit and started
     * when it is over. An age of 0 or less always starts a run.
     */
    public static void startCounting(Context context) {
        if (counting)
            return;
        MapApp app = (MapApp) context.getApplicationContext();
        Date now = new Date();
        long age = (now.getTime() / 1000) - app.getSession().getSettings().lastFileCountTime;
        TrackerLog.info(TAG, "age " + age + " now " + now.getTime() / 1000 + " last counted " + app.getSession().getSettings().lastFileCountTime);


        //cache below its limit and counted less than an hour ago
        if (TileWriter.getCurrentCacheSize() < TileWriter.getMaxCacheSize() && age < 60 * 60 && age > 0) {
            return;
        }
        //at least 5 minutes from last counting
        if (age < 5 * 60 && age > 0)
            return;

        Intent intent = new Intent(context, TileCounterService.class);

        // A service started this way must call startForeground soon after; onStartCommand does
        // that.
        androidx.core.content.ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Returns 0 if the listing throws. Each file's modification time is stored in a map once, so
     * the sort compares fixed values even if files change during trimming.
     */
    private long computeCacheSize(File dir) {
        final Map<File, Long> lastModifiedTimes = new HashMap<>();
        List<File> files = null;
        long size = 0;
        try {
            files = listTileFiles(dir);
        } catch (Exception ex) {
            TrackerLog.debug(TAG, "error " + ex.getMessage());
            return 0;
        }
        if (files == null)
            return 0;
        TrackerLog.info(TAG, "Count of tiles " + files.size());
        for (File f : files) {
            long tileSize;
            try {
                tileSize = f.length();
            } catch (Exception ex) {
                TrackerLog.debug(TAG, "error " + ex.getMessage());
                continue;
            }
            size += tileSize;
            lastModifiedTimes.put(f, f.lastModified());
            // A stop request returns the partial sum counted so far.
            if (stopRequested)
                return size;
        }
        TrackerLog.info(TAG, "Current tile cache size " + size);
        // Trimming runs only when the total is at or above the limit and there are at least two
        // files.
        if (size < TileWriter.getMaxCacheSize() || files.size() < 2) {
            return size;
        }
        TrackerLog.info(TAG, "Trimming tile cache from " + size + " to " + TileWriter.getMaxCacheSize());

        // delete oldest tiles first
        File[] filesArr = files.toArray(new File[0]);
        // Sorts ascending by the stored modification time, so the oldest files come first and are
        // deleted first.
        Arrays.sort(filesArr, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1 == null || f2 == null)
                    return 0;
                return lastModifiedTimes.get(f1).compareTo(lastModifiedTimes.get(f2));
            }
        });
        if (filesArr == null) {
            return size;
        }
        for (File f : filesArr) {
            if (f == null)
                continue;
            if (stopRequested)
                return size;

            // Stops as soon as the total is at or below the limit. For example, with a total of
            // 120 MB and a limit of 100 MB, deleting the oldest files of 15 and 10 MB brings the
            // total to 95 MB and the loop ends.
            if (size <= TileWriter.getMaxCacheSize()) {
                break;
            }

            // The length is read before deleting, and it is subtracted only when delete() reports
            // success.
            long s = f.length();
            try {
                if (f.delete()) {
                    size -= s;
                }
            } catch (Exception ex) {
                TrackerLog.info(TAG, "Error " + ex.getLocalizedMessage());
            }
        }
        TrackerLog.info(TAG, "Current tile cache size after trim " + size);
        return size;
    }


    /**
     * Recursively collects the regular files under dir. When listFiles returns null, that level
     * contributes nothing.
     */
    private List listTileFiles(File dir) {
        List l = new ArrayList();

        File[] items = dir.listFiles();
        if (items != null) {
            for (File item : items) {
                if (stopRequested)
                    return l;
                if (item.isFile()) {
                    l.add(item);
                }
                if (item.isDirectory()) {
                    l.addAll(listTileFiles(item));
                }
            }
        }
        return l;

    }

    /**
     * Sends the action "TILE_CACHE_SIZE" with the size as a long extra "size". It also updates
     * TileWriter's current size, which startCounting compares with the maximum.
     */
    void broadcastCacheSize() {

        Intent intent = new Intent();
        intent.setAction("TILE_CACHE_SIZE");
        intent.putExtra("size", cacheSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        TileWriter.setCurrentCacheSize(cacheSize);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        TrackerLog.info(TAG, "onHandleIntent");
        // counting is checked and set under the lock, so only one run can get past this point at a
        // time.
        lock.lock();
        if (counting) {
            lock.unlock();
            return;
        }
        counting = true;
        lock.unlock();

        File f = new File(TileDirectory.getTilesDir().getAbsolutePath());

        TrackerLog.info(TAG, "Calculating " + f);
        cacheSize = computeCacheSize(f);
        if (stopRequested)
            TrackerLog.info(TAG, "Stopped");
        else
            TrackerLog.info(TAG, "Completed");

        // Cleared so that the next run does not stop immediately.
        stopRequested = false;
        lock.lock();
        counting = false;
        lock.unlock();
        broadcastCacheSize();
        // Removes the foreground notification started in onStartCommand.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground with notification id 4096 and the short-service type. This runs
        // before the superclass hands the intent to the worker thread, which meets the
        // startForegroundService requirement.
        ServiceCompat.startForeground(this, 4096, AppUtils.buildLocationNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);

        return super.onStartCommand(intent, flags, startId);
    }

}
