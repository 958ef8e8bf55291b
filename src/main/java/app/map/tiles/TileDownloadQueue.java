/*
 * Runs tile requests on a fixed thread pool, with a bounded pending map keyed by tile coordinate.
 * Each enqueue stores the request and submits a new worker. Workers loop, taking the newest
 * request that is not yet running until none remain, so recently requested tiles are served first.
 * When the map grows past its bound, the oldest idle request is dropped and its callback told it
 * failed. All access to pending goes through lock, and a provider result of null or NO_TILE is
 * reported as a failure.
 */
package app.map.tiles;

import com.evbelor.jahtikarttalibrary.TrackerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Manages downloading map tiles in separate threads.
 */
public class TileDownloadQueue {

    private static final String TAG = "j";

    protected final Object lock = new Object();

    private final ExecutorService executor;
    /**
     * Insertion-ordered, with one entry per coordinate; a request stays here from enqueue until it
     * is delivered, failed or evicted.
     */
    protected final LinkedHashMap pending;
    private final int queueSize;

    public TileDownloadQueue(int threadsCount, int queueSize) {
        // More threads than pending slots could never all hold a distinct request, so the pool is
        // capped at queueSize.
        if (queueSize < threadsCount) {
            TrackerLog.warn(TAG, "The pending queue size is smaller than the thread pool size. Automatically reducing the thread pool size.");
            threadsCount = queueSize;
        }
        this.queueSize = queueSize;
        executor = Executors.newFixedThreadPool(threadsCount);
        pending = new LinkedHashMap(queueSize + 2, 0.1f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Called by put while enqueue holds lock. Instead of letting the map drop its
                // eldest entry, it removes the oldest idle entry itself and always returns false.
                // If every entry is running, nothing is removed and the map stays one over its
                // bound.
                if (size() > queueSize) {
                    // Drop the oldest request that is not running yet
                    Iterator iterator = pending.keySet().iterator();
                    TileRequest request = null;
                    while (iterator.hasNext()) {
                        TileCoord coord = (TileCoord)iterator.next();
                        request = (TileRequest)pending.get(coord);
                        if (!request.isRunning()) {
                            break;
                        }
                        request = null;
                    }
                    if (request != null) {
                        removePending(request.getCoord());
                        // This failure callback runs while lock is held.
                        request.getCallback().onFailed(request);
                    }
                    return false;
                }
                return false;
            }
        };
    }

    /**
     * True while fewer than queueSize requests are pending, running ones included.
     */
    public boolean hasCapacity() {
        synchronized (this.lock) {
            return pending.size() < queueSize;
        }
    }

    public void enqueue(TileRequest request) {
        synchronized (this.lock) {
            // When the given request is already running, removing its coordinate first makes put
            // insert it anew at the newest end, because replacing an existing key keeps its old
            // position.
            if (request.isRunning()) {
                this.pending.remove(request.getCoord());
            }
            this.pending.put(request.getCoord(), request);
        }
        try {
            // One worker is submitted per enqueue, and a worker that finds nothing idle exits at
            // once; a rejected submission leaves the request pending for another worker.
            this.executor.execute(new TileWorker());
        } catch (RejectedExecutionException ex) {
            TrackerLog.debug(TAG, "RejectedExecutionException " + ex.getMessage());
        }
    }

    /**
     * Re-entering lock is allowed because Java monitors are reentrant, which removeEldestEntry,
     * deliver and fail rely on.
     */
    protected void removePending(TileCoord coord) {
        synchronized (this.lock) {
            TileRequest request = (TileRequest) this.pending.get(coord);
            if (request != null) {
                request.setRunning(false);
            }
            this.pending.remove(coord);
        }
    }

    protected class TileWorker implements Runnable {

        private final String TAG = TileWorker.class.getSimpleName();

        protected TileRequest takeNext() {
            synchronized (TileDownloadQueue.this.lock) {
                List tileCoords = new ArrayList(TileDownloadQueue.this.pending.keySet());
                // Reversed so the newest insertion is examined first, giving last-in-first-out
                // service.
                Collections.reverse(tileCoords);
                Iterator iterator = tileCoords.iterator();
                TileRequest request = null;
                while (iterator.hasNext()) {
                    TileCoord coord = (TileCoord) iterator.next();
                    request = (TileRequest) TileDownloadQueue.this.pending.get(coord);
                    if (!request.isRunning()) {
                        break;
                    }
                    request = null;
                }
                if (request != null) {
                    // Marking the request running while holding lock keeps two workers from taking
                    // the same request.
                    request.setRunning(true);
                }
                return request;
            }
        }

        protected void deliver(TileRequest request, Tile tile) {
            synchronized (TileDownloadQueue.this.lock) {
                // A newer request for the same coord stays pending.
                if (TileDownloadQueue.this.pending.get(request.getCoord()) == request)
                    TileDownloadQueue.this.removePending(request.getCoord());
            }
            // The callback runs outside lock.
            request.getCallback().onTileLoaded(request, tile);
        }

        protected void fail(TileRequest request) {
            synchronized (TileDownloadQueue.this.lock) {
                if (TileDownloadQueue.this.pending.get(request.getCoord()) == request)
                    TileDownloadQueue.this.removePending(request.getCoord());
            }
            request.getCallback().onFailed(request);
        }

        @Override
        public final void run() {
            for (TileRequest request = takeNext();
                    request != null;
                    request = takeNext()) {
                Tile tile = TileProvider.NO_TILE;
                TileCoord coord = request.getCoord();
                // The provider's getTile may block on disk and network, and it runs without
                // holding lock.
                tile = request.getProvider().getTile(coord.getX(), coord.getY(), coord.getZoom());
                if (tile == null || tile == TileProvider.NO_TILE) {
                    fail(request);
                } else {
                    deliver(request, tile);
                }
            }
        }
    }
}
