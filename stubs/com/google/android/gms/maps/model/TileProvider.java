// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

/** Gives the tiles of a tile overlay; the map calls it on worker threads. null means "no tile yet, ask again later". */
public interface TileProvider {
    /** There is no tile here: the map does not ask again. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
