/*
 * Keeps the app's map configuration in a MapSettings object that is read from and written to
 * SharedPreferences, chooses the storage directory, and tracks which markers and routes are loaded
 * for the visible map area. setup() is the start-up sequence. It loads settings, picks or moves
 * the storage directory, creates the application directory, installs the location database if
 * needed, and then calls loadConfiguration(). loadConfiguration() finds or creates the default
 * tracker and imports a one-time MapApp.conf file. updateViewport() keeps the markers and routes
 * lists in step with the map by dropping items and adding asynchronous database results, while
 * reloadItem, the delete methods and setVisibilityForGroup edit the same lists and reset each item
 * they take out.
 */
package com.evbelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.widget.Toast;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.main.MapApp;

import app.account.SettingsFragment;
import app.areas.CoordBounds;
import app.areas.MapItem;
import app.areas.Route;
import app.areas.TrackerItem;
import app.areas.Waypoint;
import app.database.DatabaseInstaller;
import app.map.tiles.TileDirectory;
import app.map.tiles.TileWriter;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Maintains currently selected configuration
 *
 */
public class MapConfigManager {

    private static final String TAG = "d";
    /**
     * Filled by loadSettings and written by saveSettings; getSettings hands out this same object,
     * so callers change the live values and must call saveSettings to persist them.
     */
    MapSettings settings;
    Context context;
    /**
     * Set by loadConfiguration to the first stored tracker or to a newly created phone tracker;
     * clearAll resets it and writes its position back.
     */
    TrackerItem defaultTracker = null;
    /**
     * Persisted as current_tracker by saveSettings, and only when its index is above 0; setup
     * restores it from that key.
     */
    TrackerItem selectedTracker = null;
    /**
     * The last bounds passed to updateViewport; null means the next call cannot treat the new area
     * as already loaded.
     */
    CoordBounds currentViewport = null;

    /**
     * Raw lists: markers holds only Waypoint objects and routes holds only Route objects, and the
     * loops cast on read.
     */
    List markers = new ArrayList();
    List routes = new ArrayList();

    /**
     * Until loadSettings runs, settings holds the MapSettings field defaults.
     */
    public MapConfigManager(Context context) {
        this.context = context;
        settings = new MapSettings();
    }

    /**
     * Load the application configuration from the configuration directory
     */
    private Boolean loadConfiguration() {

        // Reloads preferences so the stored cache_size sets the cache limit before any config file
        // overrides it. The method returns false when no storage directory is set or the config
        // file fails to load or parse, and true otherwise, including when no config file exists.
        loadSettings();

        TileWriter.setMaxCacheSize(settings.cacheSize);

        // getAppDirectory() is null only while storageDirectory is unset; returning here also
        // skips the default tracker setup below, so defaultTracker keeps its previous value.
        if (getAppDirectory() == null) {
            return false;
        }

        String baseDir = getAppDirectory();
        File dir = new File(baseDir);
        // A failed mkdirs is only logged; the steps below still run.
        dir.mkdirs();

        if (!dir.isDirectory()) {
            TrackerLog.debug(TAG, "Directory creation failed");
        }

        File tmpDir = new File(baseDir, "maps");
        // A plain file named "maps" is deleted so that a directory can be created under that name.
        if (tmpDir.exists() && !tmpDir.isDirectory()) {
            tmpDir.delete();
        }

        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }

        Properties prop = new Properties();
        // Cleared here; setup() assigns it again from the stored current_tracker after this method
        // returns.
        selectedTracker = null;

        MapDatabase db = MapDatabase.getInstance(context);
        List trackers = db.getTrackers(0);
        // The first tracker returned becomes the default. With none stored, a new phone tracker
        // keyed by this instance's unique id is saved, so the next run finds it in the database.
        if (trackers != null && trackers.size() > 0) {
            defaultTracker = (TrackerItem) trackers.get(0);
        } else {
            // Create a default tracker
            defaultTracker = new TrackerItem(
                    "phone", "",
                    false, TrackerModel.Jahtikartta.toString(), "");
            // getUniqueId() creates and persists the id on first use, so the device code stays the
            // same across runs.
            defaultTracker.setDeviceCode(getUniqueId());
            db.saveTracker(defaultTracker);
        }

        File cfgFile = new File(baseDir, "MapApp.conf");
        // Having no config file is the normal case, not an error.
        if (!cfgFile.exists()) {
            return true;
        }

        // try-with-resources closes the stream on both success and failure.
        try (FileInputStream in = new FileInputStream(cfgFile)) {
            prop.load(in);

            // The version is only logged; it does not change how the keys below are read.
            String sVersion = prop.getProperty("version");
            TrackerLog.info(TAG, "Loading config version :" + sVersion);

            String sCache = prop.getProperty("max_cache_size");

            // Long.parseLong throws NumberFormatException on a non-numeric value, which the
            // handler below takes like an IOException.
            if (sCache != null) {
                settings.cacheSize = Long.parseLong(sCache);
                TileWriter.setMaxCacheSize(settings.cacheSize);
            }

            String licenseAccepted = prop.getProperty("license_accepted");
            if (licenseAccepted != null) {
                settings.licenseAccepted = Boolean.parseBoolean(licenseAccepted);
            }

            // Writes the imported values into SharedPreferences so they outlast the file, which is
            // renamed below. selectedTracker is null at this point, so the stored current_tracker
            // is left unchanged.
            saveSettings();

        } catch (IOException | NumberFormatException ex) {

            TrackerLog.debug(TAG, "Error loading config " + ex.getMessage());
            return false;
        }

        // The file is renamed only after a successful import, so it is applied once and any
        // earlier backup is replaced. After an IOException or a non-numeric max_cache_size the
        // file stays in place and is read again next time.
        File bakFile = new File(getAppDirectory(), "MapApp.conf.bak");
        bakFile.delete();
        cfgFile.renameTo(bakFile);
        return true;
    }

    /**
     * Clear all loaded items.
     */
    public void clearAll() {

        // peekInstance() does not open a database; when none exists the method returns before the
        // lists or viewport are touched.
        MapDatabase db = MapDatabase.peekInstance();
        if (db == null) {
            return;
        }

        // Each loaded item is reset before the lists are emptied, so no item keeps its loaded
        // state after it leaves the list.
        for (Iterator it = markers.iterator(); it.hasNext(); ) {
            Waypoint w = (Waypoint) it.next();
            w.resetState();
        }

        for (Iterator it = routes.iterator(); it.hasNext(); ) {
            Route r = (Route) it.next();
            r.resetState();
        }

        markers.clear();
        routes.clear();
        // With no viewport, the next updateViewport call treats its bounds as a fresh area.
        currentViewport = null;

        if (defaultTracker != null) {
            // Remove selected states
            defaultTracker.resetState();
        }

        // Clear all loaded trackers
        List objs = db.getObjects(MapDatabase.ObjectType.GpsTracker, 0);
        // Every stored tracker is reset and its position written back to the database.
        if (objs != null) {
            for (Iterator<TrackerItem> it = objs.iterator(); it.hasNext(); ) {
                TrackerItem t = it.next();
                t.resetState();
                db.updateTrackerPosition(t);
            }
        }
        // Default tracker is saved to same table with trackers,
        // it should be always the first one in the list.
        db.updateTrackerPosition(defaultTracker);

        // Only the in-memory selection is cleared; getGpsTracker() reselects automatically if
        // exactly one tracker exists.
        selectedTracker = null;
    }

    /**
     * Load markers and routes for the given viewport
     */
    public void updateViewport(final CoordBounds bounds, int zoom) {

        // The two queries below go through peekInstance(), so they rely on the instance obtained
        // here.
        MapDatabase db = MapDatabase.getInstance(context);
        if (db == null) {
            return;
        }

        // The new area counts as preloaded when both its top-left and bottom-right corners lie
        // inside the previous viewport. Example: previous lat 60–62, lon 24–26, new top 61.5/left
        // 24.5 and bottom 60.5/right 25.5 gives usePreload true, so no item is dropped for lying
        // outside.
        boolean usePreload = false;
        if (currentViewport != null &&
                currentViewport.contains(bounds.getTop(), bounds.getLeft()) &&
                currentViewport.contains(bounds.getBottom(), bounds.getRight())) {
            usePreload = true;
        }

        // Stored before the checks so that the next call compares against this area.
        currentViewport = bounds;

        // Check which markers are outside new viewport and remove those
        List removalList = new ArrayList();
        // Markers outside the new bounds are dropped only when the area is not preloaded.
        if (!usePreload) {
            for (Iterator<Waypoint> it = markers.iterator(); it.hasNext(); ) {
                Waypoint wp = it.next();
                if (!bounds.containsPoint(wp.getLocation())) {
                    wp.resetState();
                    removalList.add(wp);
                }
            }
        }
        markers.removeAll(removalList);
        removalList.clear();
        // Routes are checked on every call. A route without bounds is always dropped, and a route
        // whose lock state does not match the zoom is dropped even when the area is preloaded.
        for (Iterator<Route> it = routes.iterator(); it.hasNext(); ) {
            Route r = it.next();
            if (r.computeBounds() == null) {
                r.resetState();
                removalList.add(r);
                continue;
            }

            // Zoom 11 is the split. At 11 and above locked routes are dropped, below 11 unlocked
            // ones are. This matches the zoom > 10 flag passed to queryRoutesAsync; at zoom 11,
            // for example, the flag is true and locked routes leave the list.
            if (zoom >= 11 && r.isLocked()) {
                // Zoom level changed, remove this
                r.resetState();
                removalList.add(r);
            }
            if (zoom < 11 && !r.isLocked()) {
                // Zoom level changed, remove this
                r.resetState();
                removalList.add(r);
            }
            // Route bounds and viewport are compared as android Rects; a route that overlaps the
            // viewport at all is kept.
            if (!usePreload && !Rect.intersects(bounds.toRect(), r.computeBounds().toRect())) {
                // Not part of current viewport
                r.resetState();
                removalList.add(r);
            }
        }
        // removeAll removes every occurrence, so a route added to removalList by more than one
        // check is still removed cleanly.
        if (removalList.size() > 0) {
            routes.removeAll(removalList);
        }

        // Exclude markers that are already loaded
        StringBuilder sbExclude = new StringBuilder("");
        for (Iterator<Waypoint> it = markers.iterator(); it.hasNext(); ) {
            if (sbExclude.length() > 0) {
                sbExclude.append(",");
            }
            sbExclude.append(it.next().getIndex());
        }

        // Results arrive through the listener. Each marker is checked again with findExisting so
        // an index already in the list is never added twice, and it is prepared only after it
        // joins the list.
        MapDatabase.peekInstance().queryMarkersAsync(new GeoPoint(bounds.getTop(), bounds.getLeft()),
                new GeoPoint(bounds.getBottom(), bounds.getRight()), sbExclude.toString(),
                new MapDatabase.ItemListener() {
                    @Override
                    public void onItemFound(MapItem obj) {
                        Waypoint wp = (Waypoint) obj;

                        if (findExisting(wp) != null) {
                            return;
                        }
                        markers.add(wp);

                        wp.prepareNavigation();
                    }
                });

        // Exclude routes that are already loaded
        StringBuilder sbExcludeTracks = new StringBuilder("");
        // Same exclusion string as for markers, built from the route indexes that are still loaded
        // after the removals above.
        for (Iterator<Route> it = routes.iterator(); it.hasNext(); ) {
            if (sbExcludeTracks.length() > 0) {
                sbExcludeTracks.append(",");
            }
            sbExcludeTracks.append(it.next().getIndex());
        }

        MapDatabase.peekInstance().queryRoutesAsync(new GeoPoint(bounds.getTop(), bounds.getLeft()),
                new GeoPoint(bounds.getBottom(), bounds.getRight()), sbExcludeTracks.toString(),
                zoom > 10,
                new MapDatabase.ItemListener() {
                    @Override
                    public void onItemFound(MapItem obj) {
                        // As with markers, duplicate indexes are ignored and each new route is
                        // prepared once it is in the list.
                        Route rt = (Route) obj;

                        if (findExisting(rt) != null) {
                            return;
                        }

                        routes.add(rt);
                        rt.prepareNavigation();
                    }
                });
    }

    /**
     * Matches by getIndex() against the list for the item's kind and returns the loaded instance,
     * not the argument. Callers such as deleteItem rely on this so that identity checks like
     * selectedItem == marker see the held object. It returns null when no loaded item of that kind
     * has the index.
     */
    MapItem findExisting(MapItem item) {

        if (item instanceof Waypoint) {
            for (Iterator<Waypoint> it = markers.iterator(); it.hasNext(); ) {
                Waypoint existing = it.next();
                if (existing.getIndex() == item.getIndex()) {
                    return existing;
                }
            }
        }

        if (item instanceof Route) {
            for (Iterator<Route> it = routes.iterator(); it.hasNext(); ) {
                Route existing = it.next();
                if (existing.getIndex() == item.getIndex()) {
                    return existing;
                }
            }
        }

        return null;
    }

    /**
     * Return the jahtikartta directory
     *
     * @return Absolute path to the current application directory.
     */
    public String getAppDirectory() {

        // Null until setup() has chosen a storage directory; loadConfiguration checks for this.
        if (getSettings().storageDirectory == null) {
            return null;
        }
        return toAppDirectory(getSettings().storageDirectory);
    }

    /**
     * Appends a fixed subfolder to a storage path. setup uses the result both for the active
     * directory and for probing other volumes for an old MapApp.conf.
     */
    public String toAppDirectory(String path) {
        return path + "/Jahtikartta";
    }

    public MapSettings getSettings() {
        return settings;
    }

    /**
     * Returns null when no database is open.
     */
    public TrackerItem getGpsTracker() {

        if (MapDatabase.peekInstance() == null) {
            return null;
        }

        List trackers = MapDatabase.peekInstance().getObjects(MapDatabase.ObjectType.GpsTracker, 0);

        // Picks a tracker automatically only when nothing is selected and exactly one tracker is
        // stored. With several trackers and no selection, the result is null.
        if (trackers != null && selectedTracker == null && trackers.size() == 1) {
            // Make initial tracker selection
            selectedTracker = (TrackerItem) trackers.get(0);
        }
        return selectedTracker;
    }

    public String getUniqueId() {

        // Generated once and saved at once, so the default tracker's device code and the sharing
        // app id stay the same across restarts.
        if (getSettings().uniqueId == null) {
            getSettings().uniqueId = UUID.randomUUID().toString();
            saveSettings();
        }
        return getSettings().uniqueId;
    }

    public TrackerItem getDefaultTracker() {

        return defaultTracker;
    }

    /**
     * Setup the application.
     */
    public boolean setup() {

        // Order matters. Settings must be loaded before the storage checks, the directory must be
        // fixed before the database and tile paths are set, and the database must exist before
        // loadConfiguration and the tracker lookup.
        loadSettings();
        TileWriter.setCurrentCacheSize(settings.currentCacheSize);

        // With no detected volumes, the internal files directory becomes the single volume, and
        // each parallel array gets one matching entry.
        if (StorageVolumes.paths == null || StorageVolumes.paths.length == 0) {
            StorageVolumes.paths = new String[1];
            StorageVolumes.paths[0] = context.getFilesDir().getAbsolutePath();
            // the other arrays are indexed like paths (SettingsFragment)
            StorageVolumes.labels = new String[] {""};
            StorageVolumes.freeBytes = new long[] {context.getFilesDir().getUsableSpace()};
            StorageVolumes.totalBytes = new long[] {context.getFilesDir().getTotalSpace()};
        }

        // First run: no storage directory has been saved yet.
        if (getSettings().storageDirectory == null) {

            // Initial configuration step, if we have only one external storage
            // don't ask which one to use
            if (StorageVolumes.paths.length == 1) {
                getSettings().storageDirectory = StorageVolumes.paths[0];
            }

            // An existing MapApp.conf on any volume wins over the single-volume choice; the first
            // volume in order that has one is used.
            for (String location : StorageVolumes.paths) {
                // Once initial source config is done we need to see if another location was previously used
                File oldConfig = new File(toAppDirectory(location), "MapApp.conf");
                if (oldConfig.exists()) {
                    TrackerLog.info(TAG, "Found old config from " + location + " using it as application directory");
                    // Use old config
                    getSettings().storageDirectory = location;
                    break;
                }
            }

            if (getSettings().storageDirectory == null) {
                // When no old config exists, store first external storage
                getSettings().storageDirectory = StorageVolumes.paths[0];
            }

            saveSettings();

        } else {
            boolean isFound = false;
            // A saved directory that is no longer among the detected volumes falls back to the
            // first volume.
            String configStrg = getSettings().storageDirectory;
            for(String strg: StorageVolumes.paths) {
                if (strg.equals(configStrg)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                getSettings().storageDirectory = StorageVolumes.paths[0];
                saveSettings();
            }
        }

        String targetStorage = SettingsFragment.getStorageDirectory(context);
        // A storage choice from the settings screen that differs from the current directory,
        // ignoring case, triggers a move of the database and files to it.
        if (targetStorage != null && !getSettings().storageDirectory.equalsIgnoreCase(targetStorage)) {
            TrackerLog.info(TAG, "Moving files from old config directory");
            TrackerLog.info(TAG, "new dir " + targetStorage);
            TrackerLog.info(TAG, "old dir" + getSettings().storageDirectory);

            // Move to new environment from old one
            File newStorage = new File(toAppDirectory(targetStorage));
            newStorage.mkdir();

            // Delete the database copy in the current application directory
            File newDb = new File(getAppDirectory(), "/jahtikartta.db");
            newDb.delete();

            // The database file is removed from its old location only when the copy into the
            // target directory succeeded; otherwise the failure is only logged.
            File db = new File(MapDatabase.getDatabasePath());
            File targetDb = new File(toAppDirectory(targetStorage), db.getName());

            if (FileUtils.copyFile(db, targetDb)) {
                // Delete old DB
                db.delete();
            } else {
                TrackerLog.debug(TAG, "Error copying Marker DB file");
            }

            // The file move runs as a task with the old and new storage paths, and its outcome is
            // shown as a Toast.
            FileMoveTask task = new FileMoveTask();
            task.execute(getSettings().storageDirectory, targetStorage);
            task.setDelegate(new FileMoveTask.MoveCallback() {
                @Override
                public void onError(String message) {
                    Toast.makeText(context, "Moving files error: " + message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                    Toast.makeText(context, "Moving files completed", Toast.LENGTH_SHORT).show();
                }
            });
            // The new directory is saved right away, without waiting for the file move to finish.
            getSettings().storageDirectory = targetStorage;
            saveSettings();
        }

        String jahtikartaPath = getAppDirectory();
        File appDir = new File(jahtikartaPath);

        // A plain file with the application directory's name is deleted so the directory can be
        // created. mkdirs also returns false when the directory already exists, so the message
        // also appears on later runs.
        if (appDir.exists() && !appDir.isDirectory()) {
            appDir.delete();
        }
        if (!appDir.mkdirs()) {
            TrackerLog.debug(TAG, "Error creating Jahtikartta dir");
        }

        // Install the location DB unless it is already available
        if (!MapApp.getInstance().hasDatabase() && !getSettings().locationDbInstalled) {
            TrackerLog.info(TAG, "Installing location DB");
            DatabaseInstaller.install(context, getAppDirectory());
        }

        TileDirectory.setRootDir(getAppDirectory());
        TrackerLog.info(TAG, "Set tile path " + TileDirectory.getTilesDir());

        // Make sure database is created
        MapDatabase.getInstance(context);


        // A false result is only logged; setup() still returns true.
        Boolean res = loadConfiguration();
        if (!res) {
            TrackerLog.debug(TAG, "External storage not available for loading markers");
        }

        // Restores the selection from current_tracker, which loadSettings defaults to 0; the
        // lookup may return null.
        selectedTracker = (TrackerItem) MapDatabase.peekInstance().getObject(getSettings().currentTracker, MapDatabase.ObjectType.GpsTracker);

        SharingManager.getInstance().setAppId(getUniqueId());

        return true;
    }

    public void loadSettings() {

        // The local SharedPreferences shadows the field, so the MapSettings object is reached
        // through this.settings.
        SharedPreferences settings = context.getSharedPreferences("JahtikarttaPrefsFile", Context.MODE_PRIVATE);

        // The GeoPoint objects are created once and then updated in place on each load.
        if (this.settings.position == null) {
            this.settings.position = new GeoPoint(0, 0);
        }

        // Coordinates are stored as E6 integers; the default 65500000 is 65.5 degrees latitude and
        // 25500000 is 25.5 degrees longitude.
        this.settings.position.setLatitudeE6(settings.getInt("pos_lat", 65500000));
        this.settings.position.setLongitudeE6(settings.getInt("pos_long", 25500000));

        if (this.settings.mapCenter == null) {
            this.settings.mapCenter = new GeoPoint(0, 0);
        }

        this.settings.mapCenter.setLatitudeE6(settings.getInt("map_center_lat", 65500000));
        this.settings.mapCenter.setLongitudeE6(settings.getInt("map_center_long", 25500000));

        this.settings.zoomLevel = settings.getInt("map_zoom_level", 13);
        this.settings.lastFileCountTime = settings.getLong("last_file_count_time", 0);
        this.settings.currentCacheSize = settings.getLong("current_cache_size", 0);
        this.settings.storageDirectory = settings.getString("storage_directory", null);
        this.settings.oldConfigPath = settings.getString("old_config_path", null);
        this.settings.uniqueId = settings.getString("unique_id", null);
        this.settings.licenseAccepted = settings.getBoolean("license_accepted", false);
        this.settings.cacheSize = settings.getLong("cache_size", MapSettings.DEFAULT_CACHE_SIZE);
        this.settings.currentTracker = settings.getInt("current_tracker", 0);
        this.settings.showCompass = settings.getBoolean("show_compass", false);
        this.settings.showMapToolbar = settings.getBoolean("show_map_toolbar", false);
        // The enum is stored by ordinal and mapped back through values(); the stored int must be 0
        // to 2, and it defaults to TTB_CLOSED's ordinal.
        this.settings.toolsToolbarState = MapSettings.ToolsToolbarState.values()[
                settings.getInt("tools_toolbar_state", MapSettings.ToolsToolbarState.TTB_CLOSED.ordinal())];
    }

    public void reloadItem(MapItem obj) {

        // Index 0 marks an item with no database record, so there is nothing to reload.
        if (obj.getIndex() == 0) {
            return;
        }
        // Trackers are not held in the lists; a visible one is only prepared again.
        if (obj.getType() == MapDatabase.ObjectType.GpsTracker) {
            if (obj.isVisible()) {
                obj.prepareNavigation();
            }
            return;
        }
        MapDatabase db = MapDatabase.peekInstance();
        if (db == null) {
            return;
        }

        // An item that is not loaded is left alone; it will arrive through the next viewport query
        // if it is in range.
        MapItem existing = findExisting(obj);
        if (existing == null) {
            // Item is not yet loaded
            return;
        }

        // The loaded copy is removed and reset before a fresh copy is read, so the list never
        // holds two objects for one index.
        if (existing.getType() == MapDatabase.ObjectType.Marker) {
            markers.remove(existing);
            existing.resetState();
        } else {
            routes.remove(existing);
            existing.resetState();
        }

        // The database copy replaces the passed object and is added back only if it still exists
        // and is visible.
        obj = db.getObject(obj.getIndex(), obj.getType());
        // Check if this item is still visible
        if (obj == null || !obj.isVisible()) {
            return;
        }
        obj.prepareNavigation();

        // Any type other than Marker goes to the routes list.
        if (obj.getType() == MapDatabase.ObjectType.Marker) {
            markers.add((Waypoint) obj);
        } else {
            routes.add((Route) obj);
        }
    }

    /**
     * Delete marker from application and database.
     */
    public void deleteMarker(Waypoint marker) {

        MapDatabase db = MapDatabase.peekInstance();
        // Null inputs and a closed database are ignored.
        if (db == null || marker == null) {
            return;
        }

        db.deleteObject(marker);
        markers.remove(marker);
        marker.resetState();

        MapApp app = (MapApp) context.getApplicationContext();
        // selectedItem is compared by identity, so navigation stops only when this exact object is
        // the selected one; deleteItem passes the loaded instance for that reason.
        if (getSettings().selectedItem == marker) {
            app.stopNavigating();
        }
    }

    public void deleteItem(MapItem obj) {

        // Resolves to the loaded instance when there is one, so the list removal and the identity
        // checks in the delete methods match it.
        MapItem toRemove = findExisting(obj);
        if (toRemove != null) {
            obj = toRemove;
        }

        // Dispatches on the runtime type; other types are ignored.
        if (obj instanceof Waypoint) {
            deleteMarker((Waypoint) obj);
        } else if (obj instanceof TrackerItem) {
            deleteTracker((TrackerItem) obj);
        } else if (obj instanceof Route) {
            deleteRoute((Route) obj);
        }
    }

    /**
     * Delete Route from application and database.
     */
    public void deleteRoute(Route route) {

        MapDatabase db = MapDatabase.peekInstance();
        if (db == null || route == null) {
            return;
        }

        db.deleteObject(route);
        route.resetState();
        routes.remove(route);
    }

    /**
     * Delete tracker from database
     */
    public void deleteTracker(TrackerItem tracker) {

        MapDatabase db = MapDatabase.peekInstance();
        if (db == null || tracker == null) {
            return;
        }

        // Device codes starting with "dev-" or "t-" skip the sharing cleanup. Any other code has
        // its share, keyed "dev-" plus the code, deleted and is removed from SharingManager.
        if (!tracker.getDeviceCode().startsWith("dev-") &&
                !tracker.getDeviceCode().startsWith("t-")) {
            // Delete the sharing locations of this device
            db.deleteShare("dev-" + tracker.getDeviceCode());

            // Remove also statement that we have active share.
            SharingManager.getInstance().removeTracker(tracker);
        }

        db.deleteObject(tracker);

        // The selection and the navigation target are compared by identity and cleared only for
        // this same object.
        if (selectedTracker == tracker) {
            selectedTracker = null;
        }

        MapApp app = (MapApp) context.getApplicationContext();
        if (getSettings().selectedItem == tracker) {
            app.stopNavigating();
        }
        tracker.resetState();
    }

    public void saveSettings() {

        // Uses the same preference file and keys as loadSettings.
        SharedPreferences settings = context.getSharedPreferences("JahtikarttaPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (this.settings.position != null) {
            editor.putInt("pos_lat", this.settings.position.getLatitudeE6());
            editor.putInt("pos_long", this.settings.position.getLongitudeE6());
        }

        if (this.settings.mapCenter != null) {
            editor.putInt("map_center_lat", this.settings.mapCenter.getLatitudeE6());
            editor.putInt("map_center_long", this.settings.mapCenter.getLongitudeE6());
        }
        editor.putInt("map_zoom_level", this.settings.zoomLevel);
        editor.putLong("last_file_count_time", this.settings.lastFileCountTime);
        editor.putLong("current_cache_size", this.settings.currentCacheSize);
        // Putting a null string removes the key from SharedPreferences, so an unset directory
        // reads back as null.
        editor.putString("storage_directory", this.settings.storageDirectory);
        editor.putString("old_config_path", this.settings.oldConfigPath);

        // A missing id never overwrites a stored one.
        if (this.settings.uniqueId != null) {
            editor.putString("unique_id", this.settings.uniqueId);
        }

        editor.putBoolean("license_accepted", this.settings.licenseAccepted);
        editor.putLong("cache_size", this.settings.cacheSize);

        // The stored current_tracker is written only for a saved tracker; clearing the selection
        // leaves the previous value in place. commit() writes synchronously.
        if (selectedTracker != null && selectedTracker.getIndex() > 0) {
            editor.putInt("current_tracker", selectedTracker.getIndex());
        }
        editor.putBoolean("show_compass", this.settings.showCompass);
        editor.putBoolean("show_map_toolbar", this.settings.showMapToolbar);
        editor.putInt("tools_toolbar_state", this.settings.toolsToolbarState.ordinal());

        // Commit the edits
        editor.commit();
    }

    /**
     * Not persisted until saveSettings() runs.
     */
    public void setCurrentTracker(TrackerItem tracker) {

        selectedTracker = tracker;
    }

    public void setVisibilityForGroup(MapDatabase.ObjectType type, int groupIndex, boolean visible) {

        MapDatabase db = MapDatabase.peekInstance();
        if (db == null) {
            return;
        }

        // The database flag is written first; only the items loaded in memory are updated
        // afterwards.
        db.setVisible(type, groupIndex, visible);

        List removalList = new ArrayList();
        if (visible) {
            // When doing visible, reload items

            // Add all item which have been loaded so far and match given category
            if (type == MapDatabase.ObjectType.GpsTracker) {
                // Make loaded trackers rendering
                List objs = db.getObjects(MapDatabase.ObjectType.GpsTracker, 0);
                if (objs != null) {
                    for (Iterator<TrackerItem> it = objs.iterator(); it.hasNext(); ) {
                        TrackerItem tracker = it.next();
                        tracker.setVisible(true);
                        tracker.prepareNavigation();
                    }
                }
            }
            if (type == MapDatabase.ObjectType.Route) {
                for (Iterator<Route> it = routes.iterator(); it.hasNext(); ) {
                    Route r = it.next();
                    // Only routes whose level equals groupIndex change; other loaded routes stay
                    // as they are.
                    if (r.getLevel() == groupIndex) {
                        r.setVisible(true);
                        r.prepareNavigation();
                    }
                }
            }
            if (type == MapDatabase.ObjectType.Marker) {
                for (Iterator<Waypoint> it = markers.iterator(); it.hasNext(); ) {
                    Waypoint wp = it.next();
                    if (wp.getLevel() == groupIndex) {
                        wp.setVisible(true);
                        wp.prepareNavigation();
                    }
                }
            }

        } else {

            // Hiding trackers resets every stored tracker, ignoring groupIndex.
            if (type == MapDatabase.ObjectType.GpsTracker) {
                // Make all trackers non-rendered
                List objs = db.getObjects(MapDatabase.ObjectType.GpsTracker, 0);
                if (objs != null) {
                    for (Iterator<TrackerItem> it = objs.iterator(); it.hasNext(); ) {
                        TrackerItem t = it.next();
                        t.resetState();
                        t.setVisible(false);
                    }
                }
            }

            // Hidden routes of this level are reset and taken out of the list, so they are not
            // drawn or matched by findExisting.
            if (type == MapDatabase.ObjectType.Route) {
                // Make already loaded routes inactive
                for (Iterator<Route> it = routes.iterator(); it.hasNext(); ) {
                    Route r = it.next();
                    if (r.getLevel() == groupIndex) {
                        r.resetState();
                        r.setVisible(false);
                        removalList.add(r);
                    }
                }
            }

            // removalList is emptied after the routes are removed so it can be reused for markers.
            routes.removeAll(removalList);
            removalList.clear();
            if (type == MapDatabase.ObjectType.Marker) {
                // Make already loaded markers non-rendered
                for (Iterator<Waypoint> it = markers.iterator(); it.hasNext(); ) {
                    Waypoint w = it.next();
                    if (w.getLevel() == groupIndex) {
                        w.resetState();
                        w.setVisible(false);
                        removalList.add(w);
                    }
                }
            }
            // With visible false, markers of this level are reset and dropped from the list, the
            // same way as routes.
            markers.removeAll(removalList);
        }

    }
}
