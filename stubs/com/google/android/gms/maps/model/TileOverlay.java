// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile layer on the map; kept in the map's list until removed. */
public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileProvider tileProvider;
    private float zIndex;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        tileProvider = options.tileProvider;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Stand-in only: the provider this layer takes its tiles from. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
