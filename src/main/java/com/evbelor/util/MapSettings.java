package com.evbelor.util;

import app.areas.MapItem;
import app.areas.RectangleOverlay;
import app.areas.Route;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Map settings class
 *
 */
public class MapSettings {

    /**
     * This is evaluated in int before widening to long: 500 × 1024 × 1024 = 524,288,000 bytes
     * fits, but 2048 MB or more would wrap.
     */
    public static final long DEFAULT_CACHE_SIZE = 500 * 1024 * 1024;// 500 MB

    /**
     * Saved in preferences by ordinal, so reordering or removing constants changes what stored
     * values mean.
     */
    public enum ToolsToolbarState { TTB_CLOSED, TTB_HALF_OPEN, TTB_OPEN };

    /**
     * These are initial values only; loadSettings overwrites this point, the zoom level and the
     * compass and toolbar flags with stored values or its own defaults.
     */
    public GeoPoint mapCenter = new GeoPoint(65090645, 25620117);
    public int zoomLevel = 13;
    public long cacheSize = DEFAULT_CACHE_SIZE;           // 500 MB
    public boolean licenseAccepted = false;     // Has user accepted the cache usage license
    public long lastFileCountTime = 0;          // Last file count time
    public long currentCacheSize = 0;           // Current cache size in bytes
    public boolean initialized = false;
    public String storageDirectory = null;      // Name of the storage directory of Jahtikartta
    public String oldConfigPath = null;         // Old config path
    public String uniqueId;                     // Unique ID for the application instance
    public GeoPoint position;                   // Current UI position
    public boolean autoUpdate = true;           // Auto update maps when available
    public int currentTracker;                  // Current tracker id
    public boolean gpsEnabled;                  // Is gps enabled
    public boolean locationDbInstalled;         // Location DB installed
    public MapItem selectedItem;                // Currently selected item
    public Route activeRoute;                   // Currently active route
    public RectangleOverlay activeLayer;        // Currently active overlay layer
    public String searchQuery;                  // Current search string

    public List pendingItems = new ArrayList(); // Pending items
    public boolean autoCenter;                  // Auto centering status
    public boolean showCompass = true;          // Display compass
    public boolean showMapToolbar = true;       // Display toolbar on map
    public ToolsToolbarState toolsToolbarState; // Tools toolbar state
    public boolean noStorage;                   // No storage directory available
    public boolean running;                     // Main activity running

    MapSettings() {
        toolsToolbarState = ToolsToolbarState.TTB_CLOSED;
    }
}
