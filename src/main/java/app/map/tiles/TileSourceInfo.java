/*
 * Describes one preset and is used by PresetTileSource to build sources and by createFromSourceId
 * to pick a built-in map type. Every field except mapType is final. The three constructors cover
 * URL presets without credentials, URL presets with zoom limits and credentials, and map-type
 * presets.
 */
package app.map.tiles;

/**
 * Preset description. A non-null mapType marks a preset drawn by the map's built-in type rather
 * than by tiles.
 */
public class TileSourceInfo {
    final public String name;
    final public int resId;

    final public String urlTemplate;
    final public String attribution;
    final public int minZoom;
    final public int maxZoom;
    final public String layers; // layers for wms
    final public String username;
    final public String password;
    /**
     * All three constructors set this to false and leave layers and srs null.
     */
    final public boolean authRequired; // true for wms

    final public String srs; // for wms

    /**
     * Null for every URL preset; only the three-argument constructor sets it.
     */
    public Integer mapType;

    /**
     * Zoom defaults to 1 to 19 and credentials stay null, so no Authorization header is added.
     */
    TileSourceInfo(String name, int resId, String urlTemplate, String attribution) {
        this.name = name;
        this.resId = resId;
        this.urlTemplate = urlTemplate;
        this.attribution = attribution;
        this.minZoom = 1;
        this.maxZoom = 19;
        this.layers = null;
        this.authRequired = false;
        this.srs = null;
        this.password = null;
        this.username = null;
    }

    /**
     * A non-null username here, even with an empty password, makes createSource attach a
     * basic-auth header.
     */
    TileSourceInfo(
            String name,
            int resId,
            String urlTemplate,
            String attribution,
            int minZoom,
            int maxZoom,
            String username,
            String password) {
        this.name = name;
        this.resId = resId;
        this.urlTemplate = urlTemplate;
        this.attribution = attribution;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.layers = null;
        this.authRequired = false;
        this.srs = null;
        this.password = password;
        this.username = username;
    }

    /**
     * No URL or attribution. mapType is handed to GoogleMap.setMapType by createFromSourceId.
     */
    TileSourceInfo(String name, int resId, int mapType) {
        this.mapType = mapType;
        this.name = name;
        this.resId = resId;
        this.urlTemplate = null;
        this.attribution = null;
        this.minZoom = 1;
        this.maxZoom = 19;
        this.layers = null;
        this.authRequired = false;
        this.srs = null;
        this.password = null;
        this.username = null;
    }
}
