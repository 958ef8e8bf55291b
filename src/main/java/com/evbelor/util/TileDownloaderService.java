/*
 * Foreground service that downloads every map tile covering a latitude/longitude rectangle over a
 * range of zoom levels into a tile store. startDownload packs the area into intent extras.
 * onHandleIntent builds the store, a download queue and a callback, then runs downloadArea.
 * downloadArea walks the tile grid, skips files that are still fresh and enqueues the rest. The
 * callback updates shared counters under queueLock, and downloadArea polls them to wait for the
 * downloads and to retry failures. Progress goes out as a local "MAP_LOADING" broadcast at most
 * about once a second. The static running and cancelled flags let other code query and stop a run.
 */
package com.evbelor.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.os.SystemClock;

import androidx.core.app.ServiceCompat;

import app.map.tiles.MapTileProvider;
import app.map.tiles.TileCallback;
import app.map.tiles.TileCoord;
import app.map.tiles.TileDownloadQueue;
import app.map.tiles.TileRequest;

import com.google.android.gms.maps.model.LatLng;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import com.google.android.gms.maps.model.Tile;

public class TileDownloaderService extends IntentService {

    private int tileCount = 0;

    private static final String TAG = TileDownloaderService.class.getSimpleName();
    private ReentrantLock queueLock = new ReentrantLock();
    /**
     * True from the start of onHandleIntent until its end. Static, so isRunning can be called
     * without an instance.
     */
    static boolean running = false;
    /**
     * Polled between tiles. onHandleIntent resets it at the end of each run.
     */
    static boolean cancelled = false;
    MapTileProvider tileStore;
    private TileDownloadQueue downloader;
    Queue<TileCoord> pendingTiles;
    TileArea area;
    private TileCallback listener;
    /**
     * Coordinates of failed requests, in the order they failed. The retry loop consumes them from
     * the front.
     */
    List<TileCoord> failedTiles;
    /**
     * Number of requests enqueued whose callback has not run yet.
     */
    volatile int inFlight;
    /**
     * Tiles skipped because a fresh file already existed.
     */
    int existingCount;
    int okCount;
    volatile int failedCount;
    int expiredCount;
    /**
     * Expected number of tiles from countTiles; publishProgress divides by it.
     */
    int totalTiles;
    private static final String[] TILE_URLS = new String[]{"http://tiles.kartat.kapsi.fi/peruskartta"};

    public TileDownloaderService() {
        super("TileDownloaderService");
    }

    /**
     * The upper-left corner goes under "latitude"/"longitude" and the lower-right corner under the
     * "_sw" keys. onHandleIntent reads them back with the same keys and falls back to 0 when they
     * are missing.
     */
    public static void startDownload(Context context, String tileSource, LatLng upperLeft, LatLng lowerRight, int minZoom, int maxZoom) {
        Intent intent = new Intent(context, TileDownloaderService.class);
        intent.putExtra("source", tileSource);
        intent.putExtra("latitude", upperLeft.latitude);
        intent.putExtra("longitude", upperLeft.longitude);
        intent.putExtra("latitude_sw", lowerRight.latitude);
        intent.putExtra("longitude_sw", lowerRight.longitude);
        intent.putExtra("minzoom", minZoom);
        intent.putExtra("maxzoom", maxZoom);
        androidx.core.content.ContextCompat.startForegroundService(context, intent);
    }

    // Web Mercator tile indices for the given zoom, clamped to the valid range
    public static Point latLngToTile(LatLng latLng, int zoom) {
        double lon = latLng.longitude;
        double lat = latLng.latitude;
        int n = 1 << zoom;
        // Example: longitude 25 at zoom 10 gives n = 1024 and 205/360*1024 = 583.1, so x = 583.
        // Latitude 60 gives ln(1.732 + 2) = 1.317, then (1 - 0.419)/2 * 1024 = 297.4, so y = 297.
        int xtile = (int) Math.floor((lon + 180) / 360 * n);
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n);
        // Longitude 180 would give n, and latitudes beyond the Mercator range go out of bounds;
        // clamping keeps both indices within 0..n-1.
        if (xtile < 0) {
            xtile = 0;
        }
        if (xtile >= n) {
            xtile = (n - 1);
        }
        if (ytile < 0) {
            ytile = 0;
        }
        if (ytile >= n) {
            ytile = (n - 1);
        }
        return new Point(xtile, ytile);
    }

    /**
     * Adds up the inclusive tile rectangle at each zoom. A single point counts 1 per zoom, so
     * zooms 10 to 12 give 3. If minZoom is greater than maxZoom, the result is 0.
     */
    public static int countTiles(int minZoom, int maxZoom, LatLng upperLeft, LatLng lowerRight) {
        int tileCount = 0;
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            Point p1 = latLngToTile(upperLeft, zoom);
            Point p2 = latLngToTile(lowerRight, zoom);
            int x_range = Math.abs(p1.x - p2.x) + 1;
            int y_range = Math.abs(p1.y - p2.y) + 1;
            tileCount += x_range * y_range;
            TrackerLog.info(TAG, "Tile xy start " + p1.x + "," + p1.y + " count " + x_range + "," + y_range);
        }
        return tileCount;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Only sets the flag. The download loop notices it after its current tile.
     */
    public static void cancel() {
        cancelled = true;
    }

    /**
     * Area and zoom range for the current run, rebuilt from the intent extras.
     */
    class TileArea {
        LatLng upperLeft;
        LatLng lowerRight;
        int minZoom;
        int maxZoom;

        TileArea(LatLng upperLeft, LatLng lowerRight, int minZoom, int maxZoom) {
            this.upperLeft = upperLeft;
            this.lowerRight = lowerRight;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    /**
     * Queues every tile of the area zoom by zoom, then waits for all requests to finish and
     * requeues failures until a pass ends with none failing, or with every requeued tile failing
     * again. It returns early on cancel.
     */
    void downloadArea() {
        LatLng upperLeft = area.upperLeft;
        LatLng lowerRight = area.lowerRight;

        TrackerLog.info(TAG, "UL: Latitude = " + upperLeft.latitude + "\nLongitude = " + upperLeft.longitude);
        totalTiles = 0;
        existingCount = 0;
        inFlight = 0;
        expiredCount = 0;
        failedCount = 0;
        okCount = 0;
        // Counted with the same tile conversion as the loop below, so progress reaches 100 only
        // when every tile has either loaded or already existed.
        totalTiles = countTiles(area.minZoom, area.maxZoom, area.upperLeft, area.lowerRight);
        TrackerLog.info(TAG, "Tile count " + totalTiles);
        for (int zoom = area.minZoom; zoom <= area.maxZoom; zoom++) {

            Point p1 = latLngToTile(upperLeft, zoom);
            Point p2 = latLngToTile(lowerRight, zoom);
            // Orders the corners so that both loops run upward, whichever corner is west or north.
            int leftX = p1.x <= p2.x ? p1.x : p2.x;
            int rightX = p1.x > p2.x ? p1.x : p2.x;
            int upperY = p2.y <= p1.y ? p2.y : p1.y;
            int lowerY = p2.y > p1.y ? p2.y : p1.y;

            for (int x = leftX; x <= rightX; x++) {
                for (int y = upperY; y <= lowerY; y++) {
                    downloadTile(new TileCoord(zoom, x, y));
                    // Progress is throttled to at most about once a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime > 1000) {
                        TrackerLog.info(TAG, "Tile count " + totalTiles + " exists " + existingCount + " ok " + okCount + " failed " + failedCount + " expired " + expiredCount);
                        lastProgressTime = now;
                        publishProgress();
                    }
                    // Returns without waiting for requests that are still in flight.
                    if (cancelled)
                        return;
                }
            }
        }

        // wait for pending downloads, then retry the failed tiles until none fail or none of them
        // comes in
        int retried = 0;
        while (true) {
            // Polls once a second until the callbacks have brought inFlight to 0.
            if (inFlight > 0) {
                SystemClock.sleep(1000);
                continue;
            }
            // retried starts at 0, so the first check returns only if nothing failed. After a
            // retry pass, the loop stops if every retried tile failed again. For example, 5
            // retried and 5 failed stops; 5 retried and 3 failed retries those 3.
            if (failedCount == 0 || failedCount == retried) {
                return;
            }
            // Snapshot and reset, because callbacks may record new failures during this pass.
            // Failed coordinates are taken from the front in the order they failed.
            // Under the lock, so a callback still recording its failure is not lost by the reset.
            queueLock.lock();
            int iFailedCount = failedCount;
            failedCount = 0;
            queueLock.unlock();
            retried = iFailedCount;
            for (int i = 0; i < iFailedCount; i++) {
                queueLock.lock();
                // Takes the oldest failure first, under the lock, because callbacks append to the
                // same list.
                TileCoord coord = failedTiles.get(0);
                failedTiles.remove(0);
                queueLock.unlock();
                downloadTile(coord);
                if (cancelled)
                    return;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime > 1000) {
                    TrackerLog.info(TAG, "Tile count " + totalTiles + " exists " + existingCount + " ok " + okCount + " failed " + failedCount + " expired " + expiredCount);
                    lastProgressTime = now;
                    publishProgress();
                }
            }
        }
    }

    /**
     * Skips tiles whose file was modified within maxCacheAge milliseconds. Otherwise it waits in
     * 100 ms steps until the queue has capacity, then enqueues the request.
     */
    void downloadTile(TileCoord coord) {
        File file = tileStore.tileFile(coord);
        if (file.exists()) {

            long now = System.currentTimeMillis();
            long lastModified = file.lastModified();

            if (lastModified >= now - MapViewActivity.maxCacheAge) {
                existingCount++;
                return;
            }
        }
        while (!downloader.hasCapacity()) {
            SystemClock.sleep(100);
        }
        TileRequest request = new TileRequest(coord, tileStore, listener);
        queueLock.lock();
        // Incremented before enqueueing, so the count already covers the request when its callback
        // decrements it.
        inFlight++;
        queueLock.unlock();
        downloader.enqueue(request);
    }

    /**
     * Starting at 0 makes the first progress check publish.
     */
    long lastProgressTime = 0;

    void publishProgress() {
        // Example: 30 loaded and 20 existing out of 200 tiles gives 25 percent. Failed tiles add
        // nothing.
        double percent = (okCount + existingCount) * 1.0 / totalTiles * 100;
        Intent intent = new Intent();
        intent.setAction("MAP_LOADING");
        intent.putExtra("progress", (int) percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String tileSource = intent.getStringExtra("source");
        tileStore = new MapTileProvider(getApplicationContext(), tileSource, 512, 512);
        downloader = new TileDownloadQueue(4, 128);
        running = true;
        // Missing extras default to 0, which means coordinates 0,0 and zoom 0.
        area = new TileArea(new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)),
                new LatLng(intent.getDoubleExtra("latitude_sw", 0), intent.getDoubleExtra("longitude_sw", 0)),
                intent.getIntExtra("minzoom", 0), intent.getIntExtra("maxzoom", 0));
        TrackerLog.info(TAG, "Loading tiles lat=" + area.upperLeft.latitude + " long=" + area.upperLeft.longitude + " minZ=" + area.minZoom + " maxZ=" + area.maxZoom);
        pendingTiles = new LinkedList<>();
        failedTiles = new ArrayList<>();
        // Callbacks update the counters under queueLock. inFlight and failedCount are volatile so
        // the polling loop in downloadArea sees their changes. A failure is counted before inFlight
        // drops, so the loop never sees the request done but its failure not yet counted.
        listener = new TileCallback() {
            @Override
            public void onFailed(TileRequest request) {
                queueLock.lock();
                failedCount++;
                failedTiles.add(request.getCoord());
                inFlight--;
                queueLock.unlock();
            }

            @Override
            public void onTileLoaded(TileRequest request, Tile response) {
                queueLock.lock();
                inFlight--;
                okCount++;
                queueLock.unlock();
            }
        };

        downloadArea();
        if (cancelled)
            TrackerLog.info(TAG, "Stopped");
        else
            TrackerLog.info(TAG, "Completed");
        // Reset so that the next run does not stop at its first tile.
        cancelled = false;
        running = false;
        // Removes the foreground notification started in onStartCommand.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Enters the foreground with notification id 4096 and the data-sync type before the
        // superclass queues the intent for the worker thread.
        ServiceCompat.startForeground(this, 4096, AppUtils.buildLocationNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        return super.onStartCommand(intent, flags, startId);
    }


}
