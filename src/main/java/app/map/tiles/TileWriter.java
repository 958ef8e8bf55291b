/*
 * Writes downloaded tiles into the on-disk cache under TileDirectory's tiles folder and keeps a
 * running byte total for that cache. The total and the limit are static, so every instance shares
 * them, and the total is updated under one static lock. writeTile adds each tile's size to the
 * total; once the total passes the limit, it logs it and calls TileCounterService.startCounting,
 * which the constructor also calls.
 */
package app.map.tiles;

import android.content.Context;

import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.evbelor.util.TileCounterService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public class TileWriter {

    final Context context;
    private static volatile long currentCacheSize;
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes, which still fits in the int arithmetic before it is
     * widened to long.
     */
    private static long maxCacheSize = 500 * 1024 * 1024; //500 MB
    private static ReentrantLock lock = new ReentrantLock();
    final MapApp app;

    public TileWriter(Context context) {
        this.context = context;
        TileCounterService.startCounting(context);
        app = (MapApp) context.getApplicationContext();
    }

    /**
     * mkdirs returns false both when the directory could not be made and when it already exists,
     * for example because another thread created it. After a failed call the method waits half a
     * second and reports success only if the directory exists by then; an interrupt just ends the
     * wait early.
     */
    private boolean ensureDirectory(File targetDir) {
        if (targetDir.mkdirs()) {
            return true;
        } else {
            // Maybe somebody else made the directory at same time..
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {

            }
            if (targetDir.exists()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static long getCurrentCacheSize() {
        return currentCacheSize;
    }

    public static long getMaxCacheSize() {
        return maxCacheSize;
    }

    public static void setCurrentCacheSize(long currentCacheSize) {
        lock.lock();
        TileWriter.currentCacheSize = currentCacheSize;
        lock.unlock();

        TrackerLog.info("MyTileWriter", "Set current cache size " + TileWriter.currentCacheSize);
    }

    public static void setMaxCacheSize(long maxCacheSize) {
        TileWriter.maxCacheSize = maxCacheSize;

        TrackerLog.info("MyTileWriter", "Set tile cache size " + TileWriter.maxCacheSize);
    }

    /**
     * Copies the opened tile input stream into the cache file.
     * The input stream is left open.
     */
    public boolean writeTile(TileSource tileSource, TileCoord tileCoord, InputStream in) {
        // getTilesDir stays null until TileDirectory.setRootDir has run, and File then resolves
        // the path relative to the working directory.
        File outFile = new File(TileDirectory.getTilesDir(), tileSource.tilePath(tileCoord) + ".tile");

        File dir = outFile.getParentFile();
        if (!dir.exists() && !ensureDirectory(dir)) {
            return false;
        }

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile.getPath()), 8192);
            // An IOException from opening the file, or one thrown sneakily by copyStream, lands in
            // the catch and makes the method return false; the caller still owns in and must close
            // it.
            long bytes = IoUtils.copyStream(in, outputStream);
            lock.lock();
            currentCacheSize += bytes;
            lock.unlock();
        } catch (IOException e) {
            return false;
        } finally {
            if (outputStream != null) {
                IoUtils.closeQuietly(outputStream);
            }
        }

        if (currentCacheSize > maxCacheSize) {
            TrackerLog.info("MyTileWriter", "Projected cache size " + currentCacheSize);

            TileCounterService.startCounting(context);
        }

        return true;
    }

}
