/*
 * Holds one tile fetch: its coordinate, the provider that loads it and the callback for the
 * result. TileDownloadQueue sets and clears the running flag under its lock to mark a request that
 * a worker has taken.
 */
package app.map.tiles;

import com.google.android.gms.maps.model.TileProvider;

public class TileRequest {

    private final TileCoord coord;
    private final TileCallback callback;
    private final TileProvider provider;
    private boolean running;

    public TileRequest(TileCoord coord, TileProvider provider, TileCallback callback) {
        this.coord = coord;
        this.callback = callback;
        this.provider = provider;
    }

    public TileCallback getCallback() {
        return this.callback;
    }

    public TileCoord getCoord() {
        return this.coord;
    }

    public TileProvider getProvider() {
        return this.provider;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
