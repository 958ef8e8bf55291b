/*
 * Receives the outcome of a queued tile request from TileDownloadQueue.
 */
package app.map.tiles;

import com.google.android.gms.maps.model.Tile;

public interface TileCallback {

    void onTileLoaded(TileRequest request, Tile tile);

    void onFailed(TileRequest request);
}
