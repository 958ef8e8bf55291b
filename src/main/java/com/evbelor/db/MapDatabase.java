/*
 * Stores the app's map objects in one SQLite file: markers, routes with their point lists,
 * location-sharing trackers, GPX import groups, and shares and teams kept as JSON. A lazily
 * created singleton opens the file and walks the version in the info table up to 10; if it cannot,
 * it backs the file up and rebuilds the schema. It then loads the sharing trackers into memory and
 * makes sure a keystore key exists. A route spans three tables: its full and reduced point lists
 * as serialized, optionally GCM-encrypted blobs, and a row with encoded bounds plus a JSON extra
 * field that carries the IVs. GPX imports run on a background thread, collect parser callbacks
 * into pending lists and write them in batches, while map queries run on a single-thread executor
 * and post each hit to the main looper.
 */
package com.evbelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evbelor.jahtikarttalibrary.SharingDescriptor;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.AppData;
import com.evbelor.util.FileUtils;
import com.evbelor.util.KeyStoreCrypto;

import org.osmdroid.util.GeoPoint;

import gpx.GpxParser;
import gpx.GpxWriter;

import app.account.PurchaseManager;

import app.areas.CoordBounds;
import app.areas.MapItem;
import app.areas.Route;
import app.areas.TailDuration;
import app.areas.TrackerItem;
import app.areas.Waypoint;

import validation.Assert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Receives the parser's waypoint and track callbacks during an import. All other state is reached
 * through the single instance returned by getInstance.
 */
public class MapDatabase implements GpxParser.Listener {
    /**
     * Shared instance, created on the first getInstance call and never cleared afterwards.
     */
    private static MapDatabase instance;
    /**
     * Null when the database could not be opened or after closeDatabase. Many methods check it and
     * return early, but saveMarker, saveShare, putTeam, exportGpx, deleteGroup and the import path
     * use it directly and need an open database.
     */
    SQLiteDatabase db;

    /**
     * Created at the end of the constructor, so it stays null if the database failed to open.
     * Encrypted route blobs are written and read with its key alias "jk_key4".
     */
    private KeyStoreCrypto crypto;

    /**
     * Replaced by every importFileAsync or importStringAsync call, even one that is refused
     * because another import is running. Its callbacks run on the import thread, not on the main
     * thread.
     */
    ImportListener listener;

    /**
     * Group id that the current import writes its route rows under. runImport sets it to
     * max(imports.objectId)+1, onTrack can switch it to 999999, and the failure handlers reset it
     * to 0.
     */
    private int currentGroupId;

    public interface ImportListener {
        void onParsingStarted();

        void onProgress(int markers, int routes);

        void onFinished(boolean ok);
    }

    /**
     * Set by cancelParsing. runImport checks it between phases and throws, which sends the async
     * wrappers into their cleanup path.
     */
    private boolean stopRequested;

    /**
     * Sum of the point counts of the routes in pendingRoutes. onTrack flushes the batch once this
     * reaches 20,000, and flushRoutes resets it to 0.
     */
    private int pendingPointCount = 0;
    /**
     * Number of markers written by the last marker transaction of an import. It is reported as the
     * first argument to onProgress.
     */
    private int savedCount = 0;
    /**
     * Number of tracks the parser has delivered in the current import. It drives progress reports
     * and decides whether a route import record is written.
     */
    private int importedRouteCount = 0;
    private String importName;

    /**
     * Waypoints collected from onWaypoint. They are all saved in one transaction after parsing
     * ends.
     */
    private ArrayList pendingMarkers = new ArrayList();

    /**
     * Tracks waiting to be written. They are assigned ids and saved in three passes by
     * flushRoutes, either mid-import or once at the end.
     */
    private ArrayList pendingRoutes = new ArrayList();

    /**
     * Team JSON objects by id. putTeam, getTeam and getTeams fill it, and deleteTeam removes from
     * it, so reads can skip the database once an entry is present.
     */
    private Map teamCache = new HashMap();
    // set once getTeams has read every stored team into teamCache
    private boolean teamCacheComplete;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Non-null while an import is running. The async import methods refuse to start when it is
     * set, and their thread clears it when it finishes.
     */
    private GpxParser parser;

    /**
     * Futures of submitted marker queries. Each new request cancels the ones still pending and
     * drops the finished ones.
     */
    private List markerTasks = new ArrayList();
    /**
     * Single thread shared by marker and route queries, so queued requests run one at a time in
     * submit order.
     */
    private ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

    private List routeTasks = new ArrayList();
    /**
     * In-memory list of trackers whose tracker_type is 1, which is the value saveTracker writes
     * for sharing trackers. Tracker lookups and getObjects use this list instead of querying the
     * trackers table.
     */
    List trackers;

    /**
     * Ordinals are persisted in imports.Type (GpsTracker 0, Marker 1, Route 2), so reordering
     * these constants changes the meaning of stored import rows.
     */
    public enum ObjectType {
        GpsTracker, Marker, Route
    }

    /**
     * Opens the database and upgrades it. If the upgrade reports false (the info table is missing,
     * or its version is unknown or was not reached), the file is copied to a .bak next to it and
     * every table is dropped and recreated. If opening failed, the constructor returns before
     * loading trackers or creating crypto.
     */
    private MapDatabase(Context c) {
        openDatabase(c);
        if (db == null) return;
        if (!upgradeDatabase()) {
            closeDatabase();
            String outFileName = getDatabasePath() + ".bak";
            // The database is closed before copying so the backup is taken from a file no open
            // connection is writing to. It is reopened right after to rebuild the tables.
            FileUtils.copyFile(new File(getDatabasePath()), new File(outFileName));
            openDatabase(c);
            recreateTables();
        }

        // Loads the sharing trackers once at startup. Later saves and deletes keep this list in
        // step with the table.
        trackers = getTrackers(1);
        crypto = new KeyStoreCrypto();
        String alias = "jk_key4";
        // The key is generated only when the alias is absent, so data encrypted in earlier runs
        // can still be decrypted. A generation failure is only logged.
        if (!crypto.hasAlias(alias)) {
            try {
                crypto.generateKey(alias);
            } catch (Exception e) {
                TrackerLog.debug(TAG, "failed generating key: " + e.getMessage());
            }
        }
    }

    /**
     * Path of the database file inside the session's app directory. openDatabase returns without
     * opening when that directory is null.
     */
    public static String getDatabasePath() {
        return MapApp.getInstance().getSession().getAppDirectory() + "/MapMarker.db";
    }

    /**
     * Maps an object type to its table name. A null type yields an empty string, which makes the
     * SQL built from it fail.
     */
    static String getTableName(ObjectType t) {
        if (t == ObjectType.Marker) {
            return "Markers";
        } else if (t == ObjectType.Route) return "Routes";
        else if (t == ObjectType.GpsTracker) return "Trackers";
        return "";
    }

    public static MapDatabase peekInstance() {
        return instance;
    }

    /**
     * Lazy singleton. The Context of the first call is the one used to open the database, and
     * later calls ignore their argument. An instance whose database failed to open is still kept.
     */
    public static MapDatabase getInstance(Context c) {
        if (instance != null) {
            return instance;
        }
        instance = new MapDatabase(c);
        return instance;
    }

    /**
     * Inverse of encodeDegrees. For example, 240500000 / 1e6 = 240.5, and 240.5 - 180 = 60.5
     * degrees. A stored 0 decodes to exactly -180.0.
     */
    public static double decodeDegrees(int encoded) {
        return (encoded / 1000000.0) - 180.0;
    }

    /**
     * Shifts degrees by 180 so negative values become positive, then keeps six decimals as an int.
     * For example, 60.5 gives 240.5 × 1e6 = 240500000. The largest value, 360e6, fits in an int,
     * and the cast truncates rather than rounds.
     */
    public static int encodeDegrees(double degrees) {
        return (int) ((degrees + 180.0) * 1000000.0);
    }

    /**
     * Subtracts 180,000,000 without any scaling, reversing encodeOffset. For example, 180001000
     * gives 1000.
     */
    public static int decodeOffset(int offset) {
        return (int) (offset - 180e6);
    }

    /**
     * Adds 180,000,000 and truncates to int, without scaling by a million as encodeDegrees does.
     * For example, 1000.0 gives 180001000. It is used for the route bounds columns.
     */
    public static int encodeOffset(double value) {
        return (int) (value + 180e6);
    }

    private static final String TAG = "a";

    /**
     * Opens the file with CREATE_IF_NECESSARY, so a missing file yields an empty database that
     * upgradeDatabase then rejects. Failures are only logged and leave db null.
     */
    void openDatabase(Context c) {
        if (((MapApp) c.getApplicationContext()).getSession().getAppDirectory() == null) return;
        try {
            db = SQLiteDatabase.openDatabase(MapDatabase.getDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Steps the schema version up one level at a time. Each block sets newVersion, so a database
     * at version 2 runs every block through 10 in a single call. Returns true only when the stored
     * version was already 10 or some block ran. An empty info table, an unknown version or an
     * early SQLException returns false and triggers a rebuild.
     */
    Boolean upgradeDatabase() {
        if (db == null) return false;
        Cursor c = null;
        Boolean result = false;
        try {
            // Throws when the info table does not exist. The outer catch then leaves result false.
            c = db.rawQuery("SELECT * FROM info", null);
            long currentVersion = -1;
            long newVersion = -1;
            c.moveToFirst();
            if (!c.isAfterLast()) {
                currentVersion = c.getInt(0);
                result = currentVersion == 10;
            }
            newVersion = currentVersion;
            c.close();
            // Only logs the route count, but it also acts as a probe: a missing routes table
            // throws here and makes the method return false.
            c = db.rawQuery("SELECT count(*) FROM routes", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                TrackerLog.info(TAG, "Count of routes is :" + c.getInt(0));
            }
            // Only this first step tests currentVersion. Every later step tests newVersion so that
            // the blocks chain.
            if (currentVersion == 2) {
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 3);
                stmt.execute();

                // ALTER TABLE adds the new columns with NULL values in existing rows. readTracker
                // treats a null PollInterval or Imei as unset.
                db.compileStatement("alter table trackers add column PollInterval int").execute();
                db.compileStatement("alter table trackers add column Imei text").execute();

                result = true;
                newVersion = 3;
            }
            if (newVersion == 3) {
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 4);
                stmt.execute();
                db.compileStatement("alter table routes add column ClubName text").execute();
                db.compileStatement("alter table routes add column AreaHA real").execute();

                newVersion = 4;
                result = true;
            }
            if (newVersion == 4) {

                db.compileStatement("create table if not exists shares(shareid text, content text)").execute();
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 5);
                stmt.execute();
                newVersion = 5;
                result = true;
            }
            if (newVersion == 5) {
                // At this step each statement is caught on its own, so a column that already
                // exists does not stop the version from being bumped to 6.
                try {
                    db.compileStatement("alter table trackers add column Apn text;").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }
                try {
                    db.compileStatement("alter table trackers add column Extra text;").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }
                try {
                    db.compileStatement("delete  from info").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }
                try {
                    String statement = "insert into info values(?,NULL)";
                    SQLiteStatement stmt = db.compileStatement(statement);
                    stmt.bindLong(1, 6);
                    stmt.execute();
                    newVersion = 6;
                    result = true;
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }

            }
            if (newVersion == 6) {
                try {
                    db.compileStatement("alter table routes add column Extra text;").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }
                try {
                    db.compileStatement("delete  from info").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "error:" + e.getMessage());
                }
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 7);
                stmt.execute();
                newVersion = 7;
                result = true;
            }

            if (newVersion == 7) {
                db.compileStatement("create table if not exists teams(teamid text, content text)").execute();
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 8);
                stmt.execute();
                newVersion = 8;
                result = true;
            }

            if (newVersion == 8) {
                // Existing trackers get group 0 explicitly, because getObjectIds and readTracker
                // compare and read this column as an int.
                db.compileStatement("alter table trackers add column GroupId int;").execute();
                db.compileStatement("UPDATE trackers SET GroupId=0;").execute();
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 9);
                stmt.execute();
                newVersion = 9;
                result = true;
            }

            if (newVersion == 9) {
                db.compileStatement("alter table trackers add column TailLen int;").execute();
                db.compileStatement("delete  from info").execute();
                String statement = "insert into info values(?,NULL)";
                SQLiteStatement stmt = db.compileStatement(statement);
                stmt.bindLong(1, 10);
                stmt.execute();
                newVersion = 10;
                result = true;
            }

            // Runs on every start once the schema is at version 10
            if (newVersion == 10) {

                try {
                    // result is set before the ALTER runs, so its expected failure on an existing
                    // column still counts as up to date.
                    result = true;
                    db.compileStatement("alter table trackers add column TailLen int;").execute();
                } catch (SQLException e) {
                    TrackerLog.info(TAG, "Maybe error:" + e.getMessage());
                }

            }

        } catch (SQLException e1) {
            TrackerLog.info(TAG, "error:" + e1.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Setting db to null makes later calls take their early-return paths instead of touching a
     * closed connection.
     */
    public void closeDatabase() {
        if (db == null) return;
        db.close();
        db = null;
    }

    /**
     * Linear scan of the in-memory sharing trackers. Entries without a device code are skipped,
     * and null is returned when nothing matches.
     */
    public TrackerItem findTrackerByAppId(String appId) {
        for (Object t : trackers) {
            TrackerItem tr = (TrackerItem) t;
            if (tr.getDeviceCode() != null) {
                if (tr.getDeviceCode().equals(appId)) {
                    return tr;
                }
            }
        }
        return null;
    }

    /**
     * Same linear scan as findTrackerByAppId, matching on IMEI instead.
     */
    public TrackerItem findTrackerByImei(String imei) {
        for (Object t : trackers) {
            TrackerItem tr = (TrackerItem) t;
            if (tr.getImei() != null) {
                if (tr.getImei().equals(imei)) {
                    return tr;
                }
            }
        }
        return null;
    }

    /**
     * Collects every cached tracker whose device code starts with prefix. deleteTeam uses it to
     * find the trackers that belong to a team id. Each cached tracker must have a non-null device
     * code here, because this loop does not skip nulls.
     */
    public List<TrackerItem> findTrackersByPrefix(String prefix) {
        List l = new ArrayList();
        for (Object t : trackers) {
            TrackerItem tr = (TrackerItem) t;
            if (tr.getDeviceCode().startsWith(prefix)) {
                l.add(tr);
            }
        }
        return l;
    }

    /**
     * Drops every index and table and creates them again at version 10. executeSql runs each
     * semicolon-separated statement on its own and only logs failures, so drops of objects that do
     * not exist do not stop the rebuild.
     */
    void recreateTables() {
        if (db == null) return;
        String s = "";

        s = "drop table markers; drop table routes;drop table trackers;drop table imports;drop table routepoints;drop table reducedroutepoints;drop table info;drop table shares;drop table teams";
        String createStatement = "create table if not exists routes(ObjectId int, Area int,Latitude int, Longitude int, LatitudeSW int, LongitudeSW int, GroupId int, Save_date int,Name text, Icon text, Original_name text, Original_app_id text, Visible int, Length int, ClubName text,AreaHA real, Extra text) ;) ;" +
                "create table if not exists markers(ObjectId int, Type int, Polygon int, Latitude int,Longitude int, GroupId int, Save_date int, Name text, Icon text, Original_name text,Original_app_id text, Visible int) ;" +
                "create table if not exists trackers(ObjectId int, Latitude int, Longitude int, Save_date int,Name text, Icon text, Original_name text, Original_app_id text, Visible int, Contact text,Phone_number text,Tracker_type int, SMSPassword text, SMSFormat int,PollInterval int,Imei text,Apn text, Extra text, GroupId int, TailLen int);" +
                "create table if not exists imports(ObjectId int, Name text, Save_date int, Visible int, Type int);" +
                "create table if not exists routePoints(ObjectId int,  Points BLOB); " +
                "create table if not exists reducedRoutePoints(ObjectId int, Points BLOB);" +
                "create table if not exists info(Version int, extra text);" +
                "create table if not exists shares(shareid text, content text);"+
                "create table if not exists teams(teamid text, content text)" +
                "";

        String indices = "CREATE INDEX if not exists latIndex on routes (latitude); CREATE INDEX if not exists longIndex on routes (longitude);" +
                " CREATE INDEX if not exists latswIndex on routes (latitudesw); CREATE INDEX if not exists longswIndex on routes (longitudesw);" +
                "CREATE INDEX if not exists latIndexM on markers (latitude); CREATE INDEX if not exists longIndexM on markers (longitude);" +
                "CREATE INDEX if not exists routePointsIndex on routePoints (objectId);" +
                "CREATE INDEX if not exists reducedRoutePointsIndex on reducedRoutePoints (objectId);";

        String deleteIndices = "DROP INDEX latIndex; DROP INDEX longIndex;DROP INDEX latswIndex;DROP INDEX longswIndex;DROP index latIndexM;DROP index longIndexM;DROP INDEX reducedRoutePointsIndex;DROP INDEX routePointsIndex";
        // Indices are dropped before their tables, then tables are recreated before the indices
        // that reference them.
        executeSql(deleteIndices);
        executeSql(s);
        executeSql(createStatement);
        executeSql(indices);
        // The info table was just dropped and recreated, so this single row is the only version
        // record.
        try {
            String statement = "insert into info values(?,NULL)";
            SQLiteStatement stmt = db.compileStatement(statement);
            stmt.bindLong(1, 10);
            stmt.execute();

        } catch (SQLException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        }

        // The in-memory tracker list would otherwise still point at rows that no longer exist.
        if (trackers != null) {
            if (trackers.size() > 0) trackers.clear();
        }
    }

    /**
     * Serializes the route's full point list into one routePoints row keyed by the route index.
     * Each Location becomes a RoutePoint with encoded lat/lon, a time in whole seconds, and
     * altitude, accuracy, bearing and speed truncated to int. A null location list writes nothing
     * and returns true.
     */
    boolean saveRoutePoints(Route area) {
        List locs = area.getLocations();
        if (locs == null) return true;
        List<RoutePoint> points = new ArrayList<RoutePoint>();

        for (Object ll : locs) {
            Location l = (Location) ll;

            int lat = encodeDegrees(l.getLatitude());
            int lon = encodeDegrees(l.getLongitude());
            // Milliseconds are divided down to seconds to fit an int. For example, a time of
            // 90,500 ms is stored as 90, and readRoutePoints multiplies it back to 90,000.
            int ts = (int) (l.getTime() / 1000);

            points.add(new RoutePoint(lat, lon, ts, (int) l.getAltitude(), (int) l.getAccuracy(), (int) l.getBearing(), (int) l.getSpeed()));
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out;
        byte[] bin = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(points);
            out.flush();
            out.close();
            bos.close();
            bin = bos.toByteArray();
        } catch (IOException e) {
            TrackerLog.debug(TAG, "error " + e.getMessage());
            return false;
        } catch (Exception ee) {
            TrackerLog.debug(TAG, "error " + ee.getMessage());
            return false;
        }

        ContentValues cv = new ContentValues();

        AppData adata = area.getAppData();
        if (adata != null && adata.getCopyright() != null && !adata.getCopyright().isEmpty()) {
            try {
                bin = crypto.encryptGcm("jk_key4", bin);
                adata.setIvRoute(Base64.encodeToString(crypto.getIv(), Base64.DEFAULT));
                Gson gson = new Gson();
                area.setAppDataJson(gson.toJson(adata));
            } catch (Exception e) {
                TrackerLog.debug(TAG, "Encryption failed: " + e.getMessage());
            }
        }
        // Rows are keyed by the route index, so the index must be assigned before this call.
        cv.put("Points", bin);
        cv.put("ObjectId", area.getIndex());
        try {
            db.insertOrThrow("routePoints", null, cv);
        } catch (SQLException e) {
            TrackerLog.debug(TAG, "error:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Same as saveRoutePoints but for the simplified point list, keeping only encoded lat/lon per
     * point. An encrypted list records its IV in ivRoute2, separate from the full list's IV.
     */
    boolean saveReducedRoutePoints(Route area, int objectId, List points) {
        if (points == null) return true;
        List<ReducedRoutePoint> reduced = new ArrayList<ReducedRoutePoint>();

        for (Object ll : points) {
            Location l = (Location) ll;
            reduced.add(new ReducedRoutePoint(encodeDegrees(l.getLatitude()), encodeDegrees(l.getLongitude())));
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out;
        byte[] bin = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(reduced);
            out.flush();
            out.close();
            bos.close();
            bin = bos.toByteArray();
        } catch (IOException e) {
            TrackerLog.debug(TAG, "Error " + e.getMessage());
            return false;
        }

        AppData adata = area.getAppData();
        if (adata != null && adata.getCopyright() != null && !adata.getCopyright().isEmpty()) {
            try {
                bin = crypto.encryptGcm("jk_key4", bin);
                adata.setIvRoute2(Base64.encodeToString(crypto.getIv(), Base64.DEFAULT));
                Gson gson = new Gson();
                area.setAppDataJson(gson.toJson(adata));
            } catch (Exception e) {
                TrackerLog.debug(TAG, "Encryption failed: " + e.getMessage());
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("Points", bin);
        cv.put("ObjectId", objectId);
        try {
            db.insertOrThrow("reducedRoutePoints", null, cv);
        } catch (SQLException e) {
            TrackerLog.debug(TAG, "error:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads the full point blob for one route. The blob is copied through a temporary file in
     * chunks, optionally decrypted, deserialized, and turned back into Location objects. Returns
     * null when the database is closed, the temp file fails, Pro is not active for encrypted data,
     * deserialization fails, or the list is empty.
     */
    public List readRoutePoints(int objectId, boolean encrypted, byte[] iv) {
        if (db == null) return null;
        Cursor c = null;
        List list = new ArrayList();
        List points = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileOutputStream outs;
        int length = 0;
        // The length is read first so the loop knows how many chunks to fetch. A missing row
        // leaves the length at 0, and the empty result then returns null.
        c = db.rawQuery(String.format("select length(points) from routePoints where objectid=%d", objectId), null);
        int start;
        int stepSize = 1000000;
        int part = 0;
        c.moveToFirst();
        if (!c.isAfterLast()) {
            length = c.getInt(0);
        }
        c.close();

        File tempFile;
        try {
            tempFile = File.createTempFile("area", null, MapApp.getInstance().getBaseContext().getFilesDir());
        } catch (IOException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        }
        try {
            outs = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        }
        try {
            // The blob is read in chunks through a temporary file
            while (length > 0) {
                // SQLite substr is 1-based. A 2,500,000-byte blob is read as (1, 1,000,000),
                // (1,000,001, 1,000,000) and (2,000,001, 500,000), which keeps each cursor row
                // small enough for Android's cursor window.
                int chunk = length > stepSize ? stepSize : length;
                start = stepSize * part + 1;
                part += 1;
                length -= chunk;

                c = db.rawQuery(String.format("SELECT substr(points, %d, %d) FROM routePoints WHERE objectid=%d", start, chunk, objectId), null);
                c.moveToFirst();
                if (c.isAfterLast()) break;
                byte[] b = c.getBlob(0);
                outs.write(b);
                c.close();
            }

            outs.close();
            // The whole blob is loaded into memory after the chunks are reassembled. The temp file
            // only splits the database reads.
            byte[] total = new byte[(int) tempFile.length()];
            FileInputStream s = new FileInputStream(tempFile);
            s.read(total);


            if (encrypted) {
                // Encrypted points are readable only with an active Pro purchase. Without it the
                // method returns null before decrypting.
                if (!PurchaseManager.getInstance().hasActivePro()) return null;
                if (iv == null) {
                    // Legacy data stored without an IV
                    total = KeyStoreCrypto.decryptAes("REPLACE_WITH_KEY", "randomInitVector", total);
                } else {
                    try {
                        total = crypto.decryptGcm("jk_key4", total, iv);
                    } catch (Exception e) {
                        TrackerLog.debug(TAG, "Failed decrypting: " + e.getMessage());
                        total = null;

                    }
                }
            }
            // The temp file is removed once its bytes are in memory, so repeated reads do not pile
            // up files.
            s.close();
            tempFile.delete();
            ByteArrayInputStream in = new ByteArrayInputStream(total);

            ObjectInput inp = null;
            try {
                inp = new ObjectInputStream(in);
                points = (ArrayList) inp.readObject();
                inp.close();
            } catch (IOException ex) {
                TrackerLog.info(TAG, "error :" + ex.getMessage());
                return null;
            } catch (ClassNotFoundException ex) {
                TrackerLog.info(TAG, "error :" + ex.getMessage());
                return null;
            }
        } catch (SQLiteException e1) {
            TrackerLog.info(TAG, "error :" + e1.getMessage());
            return null;
        } catch (IOException ex2) {
            TrackerLog.info(TAG, "error :" + ex2.getMessage());
            return null;
        } finally {

            if (c != null) {
                c.close();
            }
        }


        if (points == null || points.size() == 0) return null;

        for (Object p : points) {
            Location l = new Location("jahtikartta");

            RoutePoint pe = (RoutePoint) p;
            l.setLatitude(decodeDegrees(pe.latitude));
            l.setLongitude(decodeDegrees(pe.longitude));
            // Seconds stored by saveRoutePoints are widened to long before multiplying, so the
            // millisecond value does not overflow an int.
            l.setTime(pe.saveDate * 1000L);
            l.setAltitude(pe.altitude);
            l.setAccuracy(pe.accuracy);
            l.setSpeed(pe.speed);
            l.setBearing(pe.bearing);
            list.add(l);
        }
        return list;
    }

    List readReducedRoutePoints(Route area) {
        int objectId = area.getIndex();
        if (db == null) return null;
        Cursor c = null;
        List points = null;
        byte[] bin = null;
        List list = new ArrayList();
        try {
            c = db.rawQuery(String.format("SELECT points FROM reducedRoutePoints  WHERE objectid=%d", objectId), null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                bin = c.getBlob(0);
                byte[] b1 = bin;
                // Decryption needs the route's AppData to be parsed already, which readRoute does
                // before calling here. Without an active Pro purchase the method returns null.
                if (area.getAppData() != null) {
                    if (area.getAppData().getCopyright() != null && !area.getAppData().getCopyright().isEmpty()) {
                        if (!PurchaseManager.getInstance().hasActivePro()) return null;
                        if (area.getAppData().getIvRoute2() == null) {
                            // Legacy data stored without an IV
                            b1 = KeyStoreCrypto.decryptAes("REPLACE_WITH_KEY", "randomInitVector", bin);
                        } else {
                            try {
                                b1 = crypto.decryptGcm("jk_key4", bin, Base64.decode(area.getAppData().getIvRoute2(), Base64.DEFAULT));
                            } catch (Exception e) {
                                TrackerLog.debug(TAG, "Failed decrypting: " + e.getMessage());
                                b1 = null;
                            }
                        }
                    }
                }
                ByteArrayInputStream in = new ByteArrayInputStream(b1);

                ObjectInput inp = null;
                try {
                    inp = new ObjectInputStream(in);
                    points = (ArrayList) inp.readObject();
                    inp.close();
                } catch (IOException ex) {
                    TrackerLog.info(TAG, "error :" + ex.getMessage());
                } catch (ClassNotFoundException ex) {
                    TrackerLog.info(TAG, "error :" + ex.getMessage());
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        } finally {

            if (c != null) {
                c.close();
            }
        }
        if (points == null || points.size() == 0) return null;

        for (Object p : points) {
            Location l = new Location("jahtikartta");

            ReducedRoutePoint pe = (ReducedRoutePoint) p;
            l.setLatitude(decodeDegrees(pe.latitude));
            l.setLongitude(decodeDegrees(pe.longitude));
            list.add(l);
        }
        return list;
    }

    /**
     * Writes the route row. The bounds are stored with encodeOffset, the dates as seconds, and the
     * AppData JSON (holding any IVs set by the point savers) goes into Extra. A null date is set
     * to now on the route itself. Returns the route index, or 0 when the insert fails.
     */
    int insertRoute(Route area, int groupId) {
        TrackerLog.info(TAG, "addRouteObject groupid " + groupId);

        ContentValues cv = new ContentValues();

        if (area.getDate() == null) area.setDate(new Date());
        int date = (int) (area.getDate().getTime() / 1000);
        cv.put("ObjectId", area.getIndex());
        cv.put("GroupId", groupId);
        // The columns map as Latitude = top, Longitude = left, LatitudeSW = bottom and LongitudeSW
        // = right. readRoute rebuilds the CoordBounds from them in that same order.
        CoordBounds b = area.computeBounds();
        cv.put("Latitude", encodeOffset(b.getTop()));
        cv.put("Longitude", encodeOffset(b.getLeft()));
        cv.put("Save_date", date);
        cv.put("Name", area.getName());
        cv.put("Area", area.isShowAsArea());
        cv.put("Visible", area.isVisible());
        cv.put("Length", area.getLength());
        cv.put("LatitudeSW", encodeOffset(b.getBottom()));
        cv.put("LongitudeSW", encodeOffset(b.getRight()));
        cv.put("Original_name", area.getFileName());
        cv.put("ClubName", area.getClubName());
        cv.put("AreaHA", area.getAreaSize());
        // A route without AppData gets an empty string, so readRoute always finds a string in
        // Extra.
        String adata = area.getAppDataJson();
        if (adata == null) {
            adata = "";
        }
        cv.put("Extra", adata);
        TrackerLog.verbose(TAG, "Route " + area.getIndex() + " created to group " + area.getLevel());
        try {
            db.insertOrThrow("routes", null, cv);
        } catch (SQLException e) {
            TrackerLog.debug(TAG, "error:" + e.getMessage());
            return 0;
        }

        return area.getIndex();
    }

    /**
     * Inserts a new marker and returns its id. The marker must not have an index yet: the Assert
     * checks this, and an already indexed marker is returned as is. The new id is max(objectId)+1;
     * on an empty table MAX gives NULL, which getInt reads as 0, so the first id is 1. Returns 0
     * if the insert fails, although the marker keeps the index it was given.
     */
    public int saveMarker(Waypoint m, int groupId) {
        int id = m.getIndex();
        Assert.isTrue("Marker already saved, use update to save changes", id == 0);
        if (m.getIndex() > 0) return m.getIndex();
        id = 1;
        Cursor c = null;
        try {
            c = db.rawQuery("select max(objectId) from markers", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0) + 1;
            }
        } catch (SQLiteException ex) {
            TrackerLog.debug(TAG, "error " + ex.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        m.setIndex(id);
        ContentValues cv = new ContentValues();
        int lat = 0;
        int lon = 0;
        // A missing location is stored as 0/0, which decodes to -180/-180. A missing date is
        // stored as 0.
        if (m.getLocation() != null) {
            lat = encodeDegrees(m.getLocation().getLatitude());
            lon = encodeDegrees(m.getLocation().getLongitude());
        }
        int date = 0;
        if (m.getDate() != null) {
            date = (int) (m.getDate().getTime() / 1000);
        }
        cv.put("ObjectId", m.getIndex());
        cv.put("GroupId", groupId);
        cv.put("Latitude", lat);
        cv.put("Longitude", lon);
        cv.put("Save_date", date);
        cv.put("Name", m.getName());
        cv.put("Icon", m.getIcon());
        cv.put("Visible", m.isVisible());
        try {
            db.insertOrThrow("markers", null, cv);
        } catch (SQLException e) {
            TrackerLog.debug(TAG, "error:" + e.getMessage());
            return 0;
        }

        return m.getIndex();
    }

    /**
     * Inserts a new tracker with the same max+1 id scheme as saveMarker. Tracker_type is the
     * sharing flag stored as 1/0, which is what getTrackers(1) selects at startup. Only sharing
     * trackers are added to the in-memory list, and only after the insert succeeds.
     */
    public int saveTracker(TrackerItem tracker) {
        if (db == null) return 0;
        int id = tracker.getIndex();
        Assert.isTrue("Tracker already saved, use update to save changes", id == 0);
        if (tracker.getIndex() > 0) return tracker.getIndex();
        id = 1;
        Cursor c = null;
        try {
            c = db.rawQuery("select max(objectId) from trackers", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0) + 1;
            }
        } catch (SQLiteException ex) {
            TrackerLog.info(TAG, "error :" + ex.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        tracker.setIndex(id);
        ContentValues cv = new ContentValues();
        int lat = 0;
        int lon = 0;
        int date = 0;
        if (tracker.getLastLocation() != null) {
            lat = encodeDegrees(tracker.getLastLocation().getLatitude());
            lon = encodeDegrees(tracker.getLastLocation().getLongitude());
            date = (int) (tracker.getLastLocation().getTime() / 1000);
        }
        cv.put("ObjectId", tracker.getIndex());
        cv.put("Latitude", lat);
        cv.put("Longitude", lon);
        cv.put("Save_date", date);
        cv.put("Name", tracker.getName());
        cv.put("Icon", tracker.getIcon());
        cv.put("Visible", tracker.isVisible());
        // ContentValues stores the boolean as 1 or 0. The query in getTrackers(1) and
        // readTracker's isUser test both depend on that.
        cv.put("Tracker_type", tracker.isSharing());
        cv.put("GroupId", tracker.getLevel());
        if (!tracker.isSharing()) {
            cv.put("Original_app_id", tracker.getDeviceCode());
        } else {
            if (tracker.getDeviceCode() != null) {
                cv.put("Original_app_id", tracker.getDeviceCode());
                cv.put("Original_name", tracker.getOriginalName());
            }
        }
        if (tracker.getPhoneNumber() != null) cv.put("Phone_number", tracker.getPhoneNumber());
        if (tracker.getSmsPassword() != null) cv.put("SMSPassword", tracker.getSmsPassword());
        if (tracker.getImei() != null) cv.put("Imei", tracker.getImei());
        if (tracker.getApn() != null) cv.put("Apn", tracker.getApn());
        // Enums are stored by ordinal, and readTracker maps them back with values()[index].
        // Reordering TailDuration or TrackerModel constants therefore changes how existing rows
        // are read.
        cv.put("TailLen", tracker.getTailLength().ordinal());
        if (tracker.isSharing()) cv.put("SMSFormat", tracker.getTrackerType().ordinal());
        try {
            db.insertOrThrow("trackers", null, cv);
            if (tracker.isSharing()) trackers.add(tracker);
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return 0;
        }
        return id;
    }

    /**
     * Does not overwrite a team that is already cached. Use putTeam with force set to change one.
     */
    public void saveTeam(String objectCode, TeamData team) {
        putTeam(objectCode, team, false);
    }


    /**
     * Inserts or updates the share's Gson JSON under its code. A SELECT checks for an existing row
     * because the shares table has no unique key. A null code is ignored.
     */
    public void saveShare(String objectCode, SharingDescriptor share) {
        if (objectCode == null) return;
        Cursor cursor = null;

        try {
            String[] params = new String[1];
            params[0] = objectCode;
            String query = "SELECT * FROM shares  WHERE  shareid=?";
            cursor = db.rawQuery(query, params);

            cursor.moveToFirst();

            Gson gson = new Gson();
            String json = gson.toJson(share);
            if (!cursor.isAfterLast()) {
                ContentValues cv = new ContentValues();

                cv.put("content", json);
                db.update("shares", cv, "shareid=?", new String[]{objectCode});
            } else {
                ContentValues cv = new ContentValues();

                cv.put("shareid", objectCode);
                cv.put("content", json);
                try {
                    db.insertOrThrow("shares", null, cv);
                } catch (SQLException e) {
                    TrackerLog.debug(TAG, "error:" + e.getMessage());
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
            return;
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Caches the team and then writes its Gson JSON as an upsert in the teams table. Without
     * force, a code already in the cache returns before anything is written. The cache is updated
     * before the database, so it holds the new value even if the write fails.
     */
    public void putTeam(String objectCode, TeamData team, boolean force) {
        if (objectCode == null) return;
        if (!force) {
            if (teamCache.containsKey(objectCode)) {
                return;
            }
        }
        teamCache.put(objectCode, team);
        Cursor cursor = null;

        try {
            String[] params = new String[1];
            params[0] = objectCode;
            String query = "SELECT * FROM teams  WHERE  teamid=?";
            cursor = db.rawQuery(query, params);

            cursor.moveToFirst();

            Gson gson = new Gson();
            String json = gson.toJson(team);
            if (!cursor.isAfterLast()) {
                ContentValues cv = new ContentValues();

                cv.put("content", json);
                db.update("teams", cv, "teamid=?", new String[]{objectCode});
            } else {
                ContentValues cv = new ContentValues();

                cv.put("teamid", objectCode);
                cv.put("content", json);
                try {
                    db.insertOrThrow("teams", null, cv);
                } catch (SQLException e) {
                    TrackerLog.debug(TAG, "error:" + e.getMessage());
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
            return;
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Moves a tracker's stored position forward. The update is skipped (false) unless the new fix
     * is strictly newer in whole seconds. The tracker must already be saved with an index above 0.
     */
    public boolean updateTrackerPosition(TrackerItem t) {
        if (db == null) return false;
        if (t == null) return false;
        if (t.getLastLocation() == null) return false;
        Assert.isTrue("object id not set for tracker", t.getIndex() > 0);
        Cursor c = null;
        try {
            String[] args = new String[1];
            args[0] = Integer.toString(t.getIndex());
            c = db.rawQuery("SELECT save_date from trackers where objectid=?", args);
            int date = 0;
            c.moveToFirst();
            if (!c.isAfterLast()) {
                date = c.getInt(0);
            }
            int newDate = (int) (t.getLastLocation().getTime() / 1000);
            // For example, a stored save_date of 1000 and a location time of 999,999 ms (999 s)
            // returns false. A missing row reads as date 0, so the update runs, matches 0 rows,
            // logs a warning and still returns true.
            if (date >= newDate)
                return false;
            int lat = encodeDegrees(t.getLastLocation().getLatitude());
            int lon = encodeDegrees(t.getLastLocation().getLongitude());
            ContentValues cv = new ContentValues();

            cv.put("Save_date", newDate);
            cv.put("Latitude", lat);
            cv.put("Longitude", lon);
            int rows = db.update("trackers", cv, "ObjectId" + "=" + t.getIndex(), null);
            if (rows == 0) {
                TrackerLog.warn(TAG, "Rows affected = 0");
            }
        } catch (SQLiteException e1) {
            TrackerLog.info(TAG, "error :" + e1.getMessage());
            return false;
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return true;
    }

    /**
     * Writes one text column of one object row. The column name is used as given. An id of 0
     * (never saved) returns true without writing, and an update that matches no row is logged but
     * still counts as success.
     */
    public boolean updateObjectValue(int objectId, ObjectType type, String value, String column) {
        if (db == null) return false;
        if (objectId == 0) return true;
        String tableName = getTableName(type);
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put(column, value);
            int rows = db.update(tableName, cv, "ObjectId=" + objectId, null);
            if (rows == 0) {
                TrackerLog.warn(TAG, "Rows affected = 0");
            }
            result = true;
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "error " + e.getMessage());
        }
        return result;
    }

    /**
     * Saves a new route: it gets id max+1, then its full points, reduced points and finally its
     * row. The row goes last because the point savers put the encryption IVs into the AppData JSON
     * that insertRoute stores. Returns the assigned index even if one of the inserts failed.
     */
    public int saveRoute(Route r) {
        if (db == null) return 0;
        Assert.isTrue("Route already saved, use update to save changes", r.getIndex() == 0);
        if (r.getIndex() > 0) return r.getIndex();

        Cursor c = null;
        try {
            c = db.rawQuery("select max(objectId) from routes", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                int id = c.getInt(0) + 1;
                r.setIndex(id);
            } else
                r.setIndex(1);
            AppData data = r.getAppData();
            saveRoutePoints(r);
            List pointList = r.getSimplifiedLocations();
            saveReducedRoutePoints(r, r.getIndex(), pointList);
            insertRoute(r, r.getLevel());

        } catch (SQLiteException ex) {
            TrackerLog.debug(TAG, "error " + ex.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }

        return r.getIndex();
    }

    /**
     * Gives the pending routes consecutive ids starting after the current max, names unnamed ones
     * after their id, writes them all, and empties the batch. For example, with max 7 and three
     * pending routes the ids are 8, 9 and 10, and an unnamed one becomes "9".
     */
    void flushRoutes() {
        int id = 1;
        Cursor c = null;
        try {
            c = db.rawQuery("select max(objectId) from routes", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0) + 1;
            }
        } catch (SQLiteException ex) {
            TrackerLog.debug(TAG, "error " + ex.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }


        for (int i = 0; i < pendingRoutes.size(); i++) {

            Route route = (Route) pendingRoutes.get(i);
            if (route.getName() == null) {
                String s = String.format("%d", id);
                route.setName(s);
            }
            route.setIndex(id++);
        }

        saveRoutes(pendingRoutes, currentGroupId);
        pendingPointCount = 0;
        pendingRoutes.clear();
        // The counter was just reset, so this progress call reports 0 as its first argument
        // together with the running route total.
        if (listener != null) listener.onProgress(pendingPointCount, importedRouteCount);
    }

    /**
     * Writes a batch in three transactions, one pass each for full points, reduced points and
     * route rows. The row pass comes last so that the IVs set during the point passes are in the
     * stored JSON. Rows go under currentGroupId.
     */
    void saveRoutes(List routes, int groupId) {

        System.gc();
        db.beginTransaction();

        for (Object obj : routes) {
            Route route = (Route) obj;
            saveRoutePoints(route);
        }
        System.gc();
        db.setTransactionSuccessful();
        db.endTransaction();

        db.beginTransaction();

        for (Object obj : routes) {
            Route route = (Route) obj;
            List pointList = route.getSimplifiedLocations();
            saveReducedRoutePoints(route, route.getIndex(), pointList);
        }

        System.gc();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.beginTransaction();
        for (Object obj : routes) {
            Route route = (Route) obj;
            insertRoute(route, currentGroupId);
        }


        db.setTransactionSuccessful();
        db.endTransaction();

    }


    /**
     * Prepares a parser over the file and runs the import synchronously on the caller's thread.
     * Exceptions from the parse or a cancel propagate to the async wrapper.
     */
    void parseFile(File file, String groupName) throws Exception {
        parser = new GpxParser(file.getAbsolutePath());
        importName = groupName;
        runImport();
    }

    /**
     * Parses GPX held in a string by handing its UTF-8 bytes to the parser. desc becomes the name
     * of the import record.
     */
    void parseString(String desc, String sourceCode) throws Exception {

        Charset cs = Charset.forName("UTF-8");

        byte[] gpxbytes = sourceCode.getBytes(cs);

        parser = new GpxParser(gpxbytes);
        importName = desc;
        runImport();
    }

    /**
     * Runs one import. It picks the next group id, lets the parser fill the pending lists through
     * onWaypoint and onTrack, flushes the remaining routes, saves all markers in one transaction,
     * and writes one imports row per object type that was found. A failed parse or a cancel
     * throws, so onFinished(true) is reached only after everything was written.
     */
    void runImport() throws Exception {
        pendingRoutes.clear();
        pendingMarkers.clear();
        Long date = System.currentTimeMillis() / 1000;

        int id = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("select max(objectId) from imports", null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0);
            }
        } catch (SQLiteException ex) {
            TrackerLog.debug(TAG, "error " + ex.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        // Imports share one id sequence for both types. An empty imports table gives 0+1 = 1.
        int groupId = id + 1;
        currentGroupId = groupId;
        parser.setListener(this);
        if (listener != null) listener.onParsingStarted();
        if (stopRequested) throw new Exception("parsing stopped");
        if (!parser.parseFile()) {
            throw new Exception("parsing failed");
        }
        // Writes whatever tracks are still pending after the last onTrack flush, which can be an
        // empty batch.
        flushRoutes();
        if (stopRequested) throw new Exception("parsing stopped");
        if (pendingMarkers.size() > 0) {
            db.beginTransaction();
            for (Object obj : pendingMarkers) {
                Waypoint m = (Waypoint) obj;
                // Markers always use the group id computed above, even when onTrack moved the
                // routes into group 999999.
                saveMarker(m, groupId);
            }
            savedCount = pendingMarkers.size();
            if (listener != null) listener.onProgress(savedCount, importedRouteCount);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (stopRequested) throw new Exception("parsing stopped");
        if (pendingMarkers.size() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("ObjectId", groupId);
            cv.put("Name", importName);
            cv.put("Save_date", date);
            cv.put("Visible", 0);
            // Marker and route records of one import share an ObjectId and differ by Type (Marker
            // is ordinal 1, Route is 2). deleteGroup and setVisible match on both values.
            cv.put("Type", ObjectType.Marker.ordinal());
            try {
                db.insertOrThrow("imports", null, cv);
            } catch (SQLException e) {
                TrackerLog.debug(TAG, "error:" + e.getMessage());
            }
        }
        pendingMarkers.clear();
        // Areas are kept in their own fixed group and get no import record
        if (importedRouteCount > 0 && currentGroupId != 999999) {
            ContentValues cv = new ContentValues();
            cv.put("ObjectId", groupId);
            cv.put("Name", importName);
            cv.put("Save_date", date);
            cv.put("Visible", 0);
            cv.put("Type", ObjectType.Route.ordinal());
            try {
                db.insertOrThrow("imports", null, cv);
            } catch (SQLException e) {
                TrackerLog.debug(TAG, "error:" + e.getMessage());
            }
        }
        pendingRoutes.clear();
        if (listener != null) listener.onFinished(true);
    }

    /**
     * Starts an import of a GPX file on a new thread and returns it, or null if file is null or
     * another import is running. The indices are dropped first and recreated at the end whether
     * the import succeeded or failed. On failure the partially written group is deleted and
     * onFinished(false) is sent.
     */
    public Thread importFileAsync(File file, String groupName, ImportListener listener) {
        if (file == null) return null;
        this.listener = listener;
        if (parser != null) {
            TrackerLog.debug(TAG, "already parsing a file");
            return null;
        }
        stopRequested = false;
        importedRouteCount = 0;
        savedCount = 0;
        pendingPointCount = 0;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String deleteIndices = "DROP INDEX latIndex; DROP INDEX longIndex;DROP INDEX latswIndex;DROP INDEX longswIndex;DROP index latIndexM;DROP index longIndexM;DROP INDEX reducedRoutePointsIndex;DROP INDEX routePointsIndex";

                try {
                    // Without the indices, the bulk inserts of an import do not have to update
                    // them row by row. They are rebuilt once after parsing.
                    executeSql(deleteIndices);
                    parseFile(file, groupName);
                } catch (Exception e) {
                    TrackerLog.info(TAG, "error " + e.getMessage());
                    // the areas group is shared by all area imports and stays
                    if (currentGroupId != 0 && currentGroupId != 999999) {
                        deleteGroup(currentGroupId, ObjectType.Marker);
                        deleteGroup(currentGroupId, ObjectType.Route);
                    }
                    currentGroupId = 0;
                    if (MapDatabase.this.listener != null) MapDatabase.this.listener.onFinished(false);
                }
                String indices = "CREATE INDEX if not exists latIndex on routes (latitude); CREATE INDEX if not exists longIndex on routes (longitude);" +
                        " CREATE INDEX if not exists latswIndex on routes (latitudesw); CREATE INDEX if not exists longswIndex on routes (longitudesw);" +
                        "CREATE INDEX if not exists latIndexM on markers (latitude); CREATE INDEX if not exists longIndexM on markers (longitude);" +
                        "CREATE INDEX if not exists routePointsIndex on routePoints (objectId);" +
                        "CREATE INDEX if not exists reducedRoutePointsIndex on reducedRoutePoints (objectId);";
                // Runs on the success path and after the catch alike, so queries regain their
                // indices even after a failed or cancelled import.
                executeSql(indices);
                // Clearing the parser is what lets the next importFileAsync or importStringAsync
                // start.
                parser = null;
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Runs a script one statement at a time by splitting on semicolons. Statements must therefore
     * contain no semicolons inside literals. A failing statement is logged and the rest still run.
     */
    void executeSql(String sql) {
        if (sql == null) return;
        String[] parts = sql.split(";");
        if (parts == null) return;
        for (String stmt : parts) {
            try {
                db.execSQL(stmt);
            } catch (SQLException e) {
                TrackerLog.debug(TAG, "error in stmt " + stmt + " : " + e.getMessage());
            }
        }
    }

    /**
     * Same flow as importFileAsync, with GPX text as the source instead of a file. desc names the
     * import record.
     */
    public Thread importStringAsync(final String desc, final String sourceCode, final ImportListener listener) {
        this.listener = listener;
        if (parser != null) {
            TrackerLog.debug(TAG, "already parsing a file");
            return null;
        }
        stopRequested = false;
        importedRouteCount = 0;
        savedCount = 0;
        pendingPointCount = 0;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String deleteIndices = "DROP INDEX latIndex; DROP INDEX longIndex;DROP INDEX latswIndex;DROP INDEX longswIndex;DROP index latIndexM;DROP index longIndexM;DROP INDEX reducedRoutePointsIndex;DROP INDEX routePointsIndex";

                try {
                    executeSql(deleteIndices);
                    parseString(desc, sourceCode);
                } catch (Exception e) {
                    TrackerLog.info(TAG, "error " + e.getMessage());
                    // the areas group is shared by all area imports and stays
                    if (currentGroupId != 0 && currentGroupId != 999999) {
                        deleteGroup(currentGroupId, ObjectType.Marker);
                        deleteGroup(currentGroupId, ObjectType.Route);
                    }
                    currentGroupId = 0;
                    if (MapDatabase.this.listener != null) MapDatabase.this.listener.onFinished(false);
                }
                String indices = "CREATE INDEX if not exists latIndex on routes (latitude); CREATE INDEX if not exists longIndex on routes (longitude);" +
                        " CREATE INDEX if not exists latswIndex on routes (latitudesw); CREATE INDEX if not exists longswIndex on routes (longitudesw);" +
                        "CREATE INDEX if not exists latIndexM on markers (latitude); CREATE INDEX if not exists longIndexM on markers (longitude);" +
                        "CREATE INDEX if not exists routePointsIndex on routePoints (objectId);" +
                        "CREATE INDEX if not exists reducedRoutePointsIndex on reducedRoutePoints (objectId);";
                executeSql(indices);
                parser = null;
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Parser callback that only queues the waypoint. Markers are written after parsing ends, so
     * none reach the database when parsing fails.
     */
    @Override
    public void onWaypoint(Waypoint waypoint) {
        pendingMarkers.add(waypoint);
    }

    /**
     * Asks the parser to stop and flags the import. runImport then throws at its next check, which
     * deletes the partial group through the async wrapper's catch.
     */
    public void cancelParsing() {
        if (parser == null) return;
        parser.stop();
        stopRequested = true;
    }

    /**
     * Parser callback for each track. It counts the track, reports progress, queues it and writes
     * the batch once it holds 20,000 points or more. For example, with tracks of 8,000 points the
     * third track brings the total to 24,000 and triggers a flush.
     */
    @Override
    public void onTrack(Route track) {
        // Areas are imported into a fixed group
        if (track.getAreaName() != null) {
            // The group stays 999999 for the rest of the import, so any later non-area tracks in
            // the same file go there too.
            currentGroupId = 999999;
            TrackerLog.info(TAG, "onRouteCreated: Set groupid for area");
        } else
            TrackerLog.info(TAG, "onRouteCreated: Not an area area");
        importedRouteCount += 1;

        // The first progress report comes at the second track, then one at every hundredth.
        if (importedRouteCount == 2) {
            if (listener != null) listener.onProgress(savedCount, importedRouteCount);
        }
        if (importedRouteCount % 100 == 0) {
            TrackerLog.info(TAG, "Imported routes:" + importedRouteCount);
            if (listener != null) listener.onProgress(savedCount, importedRouteCount);
        }

        pendingRoutes.add(track);
        pendingPointCount += track.getLocations().size();
        if (pendingPointCount < 20000) return;

        flushRoutes();
    }

    /**
     * Lists every import record as a map of Name, ObjectId, Type and Visible read as strings. It
     * returns null only when the database is closed, and a query error gives the rows read so far.
     */
    public ArrayList getImports() {
        if (db == null) return null;
        Cursor c = null;
        ArrayList result = new ArrayList();
        try {
            String query = String.format("SELECT * FROM imports");
            c = db.rawQuery(query, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                TreeMap map = new TreeMap();

                map.put("Name", c.getString(c.getColumnIndex("Name")));
                map.put("ObjectId", c.getString(c.getColumnIndex("ObjectId")));
                map.put("Type", c.getString(c.getColumnIndex("Type")));
                map.put("Visible", c.getString(c.getColumnIndex("Visible")));
                result.add(map);
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Writes markers and routes of the given groups to a GPX file. The id arguments are
     * comma-separated lists pasted into the IN clauses, so they must be plain numbers. Returns the
     * file, or null on a write error.
     */
    public File exportGpx(File file, String routeGroupIds, String markerGroupIds) {
        Cursor markers = db.rawQuery(String.format("SELECT * FROM markers WHERE  groupid in (%s)", markerGroupIds), null);
        Cursor routes = db.rawQuery(String.format("SELECT * FROM routes WHERE  groupid in (%s)", routeGroupIds), null);
        try {
            GpxWriter.writeGpx(file, markers, routes);
        } catch (IOException e) {
            TrackerLog.debug(TAG, "Error :" + e.getMessage());
            return null;
        } finally {
            if (markers != null) {
                markers.close();
            }
            if (routes != null) {
                routes.close();
            }
        }
        return file;
    }

    /**
     * Deletes every marker, or every route together with its point blobs, in a group, plus the
     * matching import record. Tracker groups are ignored.
     */
    public void deleteGroup(int id, ObjectType type) {
        if (type == ObjectType.GpsTracker) return;
        try {
            if (type == ObjectType.Route) {
                // Point blobs are deleted before the route rows, because the subqueries find them
                // through routes.groupid.
                String query = String.format("DELETE FROM routepoints WHERE objectid IN (SELECT objectid FROM routes WHERE groupid = %d)", id);
                db.execSQL(query);
                query = String.format("DELETE FROM reducedroutepoints WHERE objectid IN (SELECT objectid FROM routes WHERE groupid = %d)", id);
                db.execSQL(query);
                query = String.format("DELETE from routes where groupid=%d", id);
                db.execSQL(query);
            } else {
                String query = String.format("DELETE from markers where groupid=%d", id);
                db.execSQL(query);
            }

            // Group 0 has no import record, so only positive ids touch the imports table.
            if (id > 0) {
                String query = String.format("DELETE from imports where objectid=%d and type=%d", id, type.ordinal());
                db.execSQL(query);
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error in querying routes:" + e.getMessage());
        }
    }

    /**
     * Removes the share row by its id. A null id is ignored and SQL errors are only logged.
     */
    public void deleteShare(String id) {
        if (id == null) return;
        try {
            db.execSQL("DELETE from shares where shareid=?", new Object[]{id});
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        }
    }

    /**
     * Removes a team from the cache and the table, then deletes every cached tracker whose device
     * code starts with the team id.
     */
    public void deleteTeam(String id) {
        if (id == null) return;
        if (teamCache.containsKey(id)) teamCache.remove(id);
        try {
            db.execSQL("DELETE from teams where teamid=?", new Object[]{id});
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        }
        // The matches are collected into a separate list first, because deleteObject removes
        // entries from the tracker list.
        List users = findTrackersByPrefix(id);
        for (Object tt : users) {
            TrackerItem t = (TrackerItem) tt;
            deleteObject(t);
        }
    }


    /**
     * Deletes an item by its own index and type, using the same rules as deleteObject(int,
     * ObjectType).
     */
    public void deleteObject(MapItem item) {
        deleteObject(item.getIndex(), item.getType());
    }

    /**
     * Deletes one object row. For a tracker it also removes the in-memory entry, resets its state
     * and withdraws and deletes the share stored under its device code. Route deletion also
     * removes both point blobs.
     */
    public void deleteObject(int index, ObjectType objectType) {
        if (objectType == ObjectType.GpsTracker) {
            for (Object tt : trackers) {
                TrackerItem t = (TrackerItem) tt;
                if (t.getIndex() == index) {
                    trackers.remove(t);
                    t.resetState();
                    SharingDescriptor desc = getShare(t.getDeviceCode());
                    if (desc == null) break;
                    SharingManager.getInstance().removeShare(desc);
                    deleteShare(desc.getId());
                    // Leaving the loop right after removing from the list being iterated avoids a
                    // ConcurrentModificationException on the next iteration.
                    break;
                }
            }

        }
        String tableName = getTableName(objectType);
        try {

            String query = String.format("DELETE from %s where objectid=%d", tableName, index);
            db.execSQL(query);
            if (objectType == ObjectType.Route) {
                query = String.format("DELETE from routePoints where objectid=%d", index);
                db.execSQL(query);
                query = String.format("DELETE from reducedRoutePoints where objectid=%d", index);
                db.execSQL(query);
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error in querying routes:" + e.getMessage());
        }

    }

    /**
     * Reads every tracker row of the given tracker_type through readTracker, skipping rows it
     * cannot build. Returns null when the database is closed or the query fails.
     */
    public List getTrackers(int type) {
        if (db == null) return null;
        Cursor c = null;
        List result = new ArrayList();
        try {
            String query = String.format("SELECT * FROM trackers  WHERE  tracker_type=%d", type);
            c = db.rawQuery(query, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                TrackerItem item = readTracker(c);
                if (item != null) {
                    result.add(item);
                }
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Loads one share by code. Returns null when it is missing or fails isValidDescriptor, and a
     * null name is replaced with an empty string.
     */
    public SharingDescriptor getShare(String objectCode) {
        if (objectCode == null) return null;
        Cursor cursor = null;
        Gson gson = new Gson();

        try {
            String[] params = new String[1];
            params[0] = objectCode;
            String query = "SELECT * FROM shares  WHERE  shareid=?";
            cursor = db.rawQuery(query, params);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String json = cursor.getString(cursor.getColumnIndex("content"));
                SharingDescriptor result = null;
                try {
                    result = gson.fromJson(json, SharingDescriptor.class);
                } catch (Exception ee) {
                    TrackerLog.debug(TAG, "Error crearting object from json ");
                }
                if (!SharingDescriptor.isValidDescriptor(result)) return null;
                if (result.getName() == null) result.setName("");
                return result;
            }

        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Loads all stored shares. Rows that cannot be parsed or fail validation are skipped. A closed
     * database gives an empty list.
     */
    public List<SharingDescriptor> getShares() {
        List result = new ArrayList();
        if (db == null) return result;

        Cursor cursor = null;

        Gson gson = new Gson();

        try {
            String query = String.format("SELECT * FROM shares");
            cursor = db.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String json = cursor.getString(cursor.getColumnIndex("content"));
                SharingDescriptor desc = null;
                try {
                    desc = gson.fromJson(json, SharingDescriptor.class);
                    if (!SharingDescriptor.isValidDescriptor(desc)) {
                        cursor.moveToNext();
                        continue;
                    }
                    if (desc.getName() == null) desc.setName("");
                } catch (Exception ee) {
                    TrackerLog.debug(TAG, "Error crearting object from json ");
                    cursor.moveToNext();
                    continue;
                }
                result.add(desc);
                cursor.moveToNext();

            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the cached team if present. Otherwise it reads the team from the table and caches it
     * when the JSON parses. Returns null for a null code, a missing row or unparsable JSON.
     */
    public TeamData getTeam(String objectCode) {

        if (objectCode == null) return null;
        if (teamCache.containsKey(objectCode)) {
            return (TeamData) teamCache.get(objectCode);
        }
        Cursor cursor = null;
        Gson gson = new Gson();

        try {
            String[] params = new String[1];
            params[0] = objectCode;
            String query = "SELECT * FROM teams  WHERE  teamid=?";
            cursor = db.rawQuery(query, params);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String json = cursor.getString(cursor.getColumnIndex("content"));
                TeamData result = null;
                try {
                    result = gson.fromJson(json, TeamData.class);
                } catch (Exception ee) {
                    TrackerLog.debug(TAG, "Error crearting object from json ");
                }
                if (result != null)
                    teamCache.put(objectCode, result);
                return result;
            }

        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The first call reads every team row and fills the cache. After that, calls return a copy of
     * the cache values, which putTeam and deleteTeam keep in step with the table.
     */
    public List<TeamData> getTeams() {

        List result = new ArrayList();
        if (db == null) return result;
        if (teamCacheComplete) {
            result.addAll(teamCache.values());
            return result;
        }
        Cursor cursor = null;

        Gson gson = new Gson();

        try {
            String query = String.format("SELECT * FROM teams");
            cursor = db.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String json = cursor.getString(cursor.getColumnIndex("content"));
                TeamData desc = null;
                try {
                    desc = gson.fromJson(json, TeamData.class);
                } catch (Exception ee) {
                    TrackerLog.debug(TAG, "Error crearting object from json ");
                    cursor.moveToNext();
                    continue;
                }
                result.add(desc);
                teamCache.put(desc.getId(), desc);
                cursor.moveToNext();

            }
            teamCacheComplete = true;
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Returns the ids of one group's objects. Trackers come from the in-memory list filtered by
     * level, and other types come from the table's groupid column. A query error returns null.
     */
    public int[] getObjectIds(ObjectType type, int groupId) {
        if (db == null) return null;
        Cursor c = null;
        int[] result = null;
        if (type == ObjectType.GpsTracker) {
            List list = new ArrayList();
            for (Object tt : trackers) {
                TrackerItem t = (TrackerItem) tt;
                if (t.getLevel() == groupId)
                    list.add(t.getIndex());
            }
            result = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                result[i] = ((Integer) list.get(i)).intValue();
            }
            return result;
        }
        String tableName = getTableName(type);

        try {

            String query = String.format("SELECT ObjectId FROM %s  WHERE  groupid=%d", tableName, groupId);
            TrackerLog.info(TAG, "Objectid Query started for " + query);
            c = db.rawQuery(query, null);
            TrackerLog.info(TAG, "Got cursor for " + query);
            c.moveToFirst();
            // The array is sized from the row count before the loop, so every slot is filled.
            result = new int[c.getCount()];
            int counter = 0;
            while (!c.isAfterLast()) {
                result[counter] = c.getInt(0);
                c.moveToNext();
                counter += 1;
            }
            TrackerLog.info(TAG, "Query completed " + query);
            c.close();
            c = null;
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Loads all markers or routes of a group, with routes holding only their reduced points.
     */
    public List getObjects(ObjectType type, int groupId) {
        if (db == null) return null;
        Cursor c = null;
        if (type == ObjectType.GpsTracker) {

            // Trackers ignore groupId and return the live cached list itself, so changes to the
            // returned list change the cache.
            return trackers;
        }
        List result = new ArrayList();
        String tableName = getTableName(type);

        try {

            String query = String.format("SELECT * FROM %s  WHERE  groupid=%d", tableName, groupId);
            if (type == ObjectType.GpsTracker)
                query = String.format("SELECT * FROM trackers  WHERE  tracker_type=1");
            TrackerLog.info(TAG, "Query started for " + query);
            c = db.rawQuery(query, null);
            TrackerLog.info(TAG, "Got cursor for " + query);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (type == ObjectType.Route) {

                    Route route = readRoute(c, false);

                    result.add(route);
                } else if (type == ObjectType.Marker) {
                    result.add(readMarker(c));
                }
                c.moveToNext();
            }
            TrackerLog.info(TAG, "Query completed " + query);
            c.close();
            c = null;
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;

    }


    /**
     * Finds one object by id. Trackers come from the in-memory list, and others are read from
     * their table. Returns null when nothing matches.
     */
    public MapItem getObject(int objectId, ObjectType objectType) {
        if (db == null) return null;

        if (objectType == ObjectType.GpsTracker) {
            for (Object tt : trackers) {
                TrackerItem t = (TrackerItem) tt;
                if (t.getIndex() == objectId) return t;
            }
            return null;
        }

        String tableName = getTableName(objectType);
        Cursor c = null;
        MapItem result = null;
        try {

            String query = String.format("SELECT * FROM %s  WHERE  objectId=%d", tableName, objectId);
            c = db.rawQuery(query, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                if (objectType == ObjectType.Route) {
                    result = readRoute(c, false);
                } else if (objectType == ObjectType.Marker) {
                    result = readMarker(c);
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Shows or hides a whole group. For markers and routes objectId is the group id, and the
     * import record with that id and type is updated too. For trackers every sharing tracker row
     * changes, whatever objectId is.
     */
    public void setVisible(ObjectType objectType, int objectId, boolean value) {
        try {

            if (objectType == ObjectType.GpsTracker) {
                String query = String.format("UPDATE trackers SET visible=%d WHERE tracker_type=1", value ? 1 : 0);
                db.execSQL(query);
                return;
            }

            if (objectType == ObjectType.Marker) {
                String query = String.format("UPDATE markers SET visible=%d WHERE groupid=%d", value ? 1 : 0, objectId);
                db.execSQL(query);
            }

            if (objectType == ObjectType.Route) {
                String query = String.format("UPDATE routes SET visible=%d WHERE groupid=%d", value ? 1 : 0, objectId);
                db.execSQL(query);
            }
            if (objectId > 0) {
                String query = String.format("UPDATE imports SET visible=%d WHERE objectid=%d and type=%d", value ? 1 : 0, objectId, objectType.ordinal());
                db.execSQL(query);
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error:" + e.getMessage());
        }
    }

    /**
     * Flips a team's hidden flag. It writes only on a change, and uses force because the team is
     * already cached.
     */
    public void setTeamHidden(String id, boolean value) {
        TeamData team = getTeam(id);
        if (team == null) {
            TrackerLog.debug(TAG, "Team was not found by id " + id);
            return;
        }

        if (team.getHidden() == value) return;
        team.setHidden(value);
        putTeam(id, team, true);
    }


    /**
     * Queues a marker query on the shared query thread. Pending earlier requests are cancelled
     * first, but cancel(false) does not interrupt one that is already running.
     */
    public void queryMarkersAsync(GeoPoint fromPoint, GeoPoint toPoint, String ignoreIds, ItemListener listener) {
        if (db == null) return;
        List removeCandidates = new ArrayList();
        for (Object oo : markerTasks) {
            Future future = (Future) oo;
            if (future.isDone()) {
                removeCandidates.add(future);
            } else {
                future.cancel(false);
            }
        }
        markerTasks.removeAll(removeCandidates);
        Future newFuture = queryExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                queryMarkers(fromPoint, toPoint, ignoreIds, listener);
                return null;
            }
        });
        markerTasks.add(newFuture);
    }


    /**
     * Finds visible markers inside a box from fromPoint to toPoint. Each marker is posted
     * separately to the main looper. fromPoint must hold the lower latitude and longitude, since
     * BETWEEN with low > high matches nothing.
     */
    public void queryMarkers(GeoPoint fromPoint, GeoPoint toPoint, String ignoreIds, ItemListener listener) {
        if (db == null) return;
        // An empty ignore list becomes "0" so that the NOT IN clause stays valid SQL. Id 0 is
        // never assigned, because new ids start at 1.
        if ((ignoreIds == null) || (ignoreIds.length() == 0)) ignoreIds = "0";

        int lat1 = encodeDegrees(fromPoint.getLatitude());
        int lon1 = encodeDegrees(fromPoint.getLongitude());

        int lat2 = encodeDegrees(toPoint.getLatitude());
        int lon2 = encodeDegrees(toPoint.getLongitude());

        // For example, a box from 60.0 to 61.0 degrees of latitude compares against 240000000 to
        // 241000000. ignoreIds must be a comma-separated list of numbers, since it is pasted into
        // the clause.
        String clause = String.format("SELECT * FROM markers WHERE visible=1 and " +
                "latitude between %d and %d and longitude between %d and %d and " +
                "objectId not in (%s)", lat1, lat2, lon1, lon2, ignoreIds);

        Cursor c = null;
        Waypoint marker = null;
        try {
            c = db.rawQuery(clause, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                marker = readMarker(c);
                if (listener != null) {
                    final Waypoint waypoint = marker;
                    // Each hit is posted as its own message, so the listener runs on the main
                    // thread while the cursor is still being read here.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemFound(waypoint);
                        }
                    });
                }
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error in querying markers:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Route counterpart of queryMarkersAsync. It uses its own task list but the same single query
     * thread.
     */
    public void queryRoutesAsync(GeoPoint fromPoint, GeoPoint toPoint, String ignoreIds, boolean fetchAllPointsEnabled, ItemListener listener) {
        if (db == null) return;
        List removeCandidates = new ArrayList();
        for (Object oo : routeTasks) {
            Future future = (Future) oo;
            if (future.isDone()) {
                removeCandidates.add(future);
            } else {
                future.cancel(false);
            }
        }
        routeTasks.removeAll(removeCandidates);
        Future newFuture = queryExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                queryRoutes(fromPoint, toPoint, ignoreIds, fetchAllPointsEnabled, listener);
                return null;
            }
        });
        routeTasks.add(newFuture);
    }

    /**
     * Finds visible routes whose stored bounds overlap the box and posts each one to the main
     * looper. fetchAllPointsEnabled chooses between full and reduced points.
     */
    public void queryRoutes(GeoPoint fromPoint, GeoPoint toPoint, String ignoreIds, boolean fetchAllPointsEnabled, ItemListener listener) {
        if (db == null) return;
        if ((ignoreIds == null) || (ignoreIds.length() == 0)) ignoreIds = "0";

        // A route matches when a stored bound falls inside the query range on both axes, or when a
        // query edge falls between the stored bounds on both axes. The second test catches routes
        // larger than the box.
        String clause = String.format("SELECT distinct * FROM routes WHERE  visible=1 and (( ((latitude between %d and %d ) OR (latitudeSW between %d and %d )) and ((longitude between %d and %d) OR (longitudeSW between %d and %d))) OR (((%d between latitude and latitudeSW ) OR (%d between latitude and latitudeSW )) and ((%d between longitude and longitudeSW) OR (%d between longitude and longitudeSW)))) and objectid not in (%s)",
                encodeDegrees(fromPoint.getLatitude()), encodeDegrees(toPoint.getLatitude()), encodeDegrees(fromPoint.getLatitude()), encodeDegrees(toPoint.getLatitude()),
                encodeDegrees(fromPoint.getLongitude()), encodeDegrees(toPoint.getLongitude()), encodeDegrees(fromPoint.getLongitude()), encodeDegrees(toPoint.getLongitude()),
                encodeDegrees(fromPoint.getLatitude()), encodeDegrees(toPoint.getLatitude()),
                encodeDegrees(fromPoint.getLongitude()), encodeDegrees(toPoint.getLongitude()),
                ignoreIds);
        Cursor c = null;
        Route route = null;
        try {
            c = db.rawQuery(clause, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                route = readRoute(c, fetchAllPointsEnabled);
                if (listener != null) {
                    final Route foundRoute = route;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemFound(foundRoute);
                        }
                    });
                }
                c.moveToNext();
            }
        } catch (SQLiteException e) {
            TrackerLog.debug(TAG, "Error in querying routes:" + e.getMessage());
        } finally {

            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Builds a Waypoint from the current cursor row, decoding coordinates and turning seconds back
     * into a Date. Returns null on an SQLite error.
     */
    Waypoint readMarker(Cursor c) {
        String name = null;
        Waypoint marker = null;
        try {
            name = c.getString(c.getColumnIndex("Name"));
            double lat = decodeDegrees(c.getInt(c.getColumnIndex("Latitude")));
            double lon = decodeDegrees(c.getInt(c.getColumnIndex("Longitude")));
            GeoPoint p = new GeoPoint(lat, lon);
            long date = c.getInt(c.getColumnIndex("Save_date"));
            Date date1 = new Date(date * 1000);
            marker = new Waypoint(name, p, date1);
            marker.setVisible(c.getInt(c.getColumnIndex("Visible")) > 0);
            marker.setIcon(c.getInt(c.getColumnIndex("Icon")));
            marker.setIndex(c.getInt(c.getColumnIndex("ObjectId")));
            marker.setLevel(c.getInt(c.getColumnIndex("GroupId")));
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        }

        return marker;
    }

    Route readRoute(Cursor c, boolean fullPoints) {
        String name = null;
        byte[] ivRoute = null;
        boolean encrypted = false;
        Route route = null;
        try {
            name = c.getString(c.getColumnIndex("Name"));
            route = new Route(name);

            // The argument order matches the columns written by insertRoute: top, left, bottom,
            // right.
            route.setBounds(new CoordBounds(decodeOffset(c.getInt(c.getColumnIndex("Latitude"))), decodeOffset(c.getInt(c.getColumnIndex("Longitude"))),
                    decodeOffset(c.getInt(c.getColumnIndex("LatitudeSW"))), decodeOffset(c.getInt(c.getColumnIndex("LongitudeSW")))));

            long date = c.getInt(c.getColumnIndex("Save_date"));
            Date date1 = new Date(date * 1000);
            route.setDate(date1);

            route.setVisible(c.getInt(c.getColumnIndex("Visible")) > 0);

            route.setLevel(c.getInt(c.getColumnIndex("GroupId")));
            route.setLength(c.getInt(c.getColumnIndex("Length")));
            route.setShowAsArea(c.getInt(c.getColumnIndex("Area")) > 0);
            route.setFileName(c.getString(c.getColumnIndex("Original_name")));
            route.setClubName(c.getString(c.getColumnIndex("ClubName")));

            route.setAreaSize(c.getDouble(c.getColumnIndex("AreaHA")));
            route.setIndex(c.getInt(c.getColumnIndex("ObjectId")));
            route.setAppDataJson(c.getString(c.getColumnIndex("Extra")));
            if (route.getAppData() != null && route.getAppData().getExpires() != null && route.isExpired()) {
                TrackerLog.debug(TAG, "Expired ");
                route.addLocations(new ArrayList());
                return route;
            }
            if (route.getAppData() != null) {
                if (route.getAppData().getCopyright() != null && !route.getAppData().getCopyright().isEmpty()) {
                    if (route.getAppData().getIvRoute() != null)
                        ivRoute = Base64.decode(route.getAppData().getIvRoute(), Base64.DEFAULT);
                    encrypted = true;
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        }
        // A failure while loading points is logged and the route is still returned, without the
        // points that failed to load.
        try {
            if (!fullPoints) {
                route.addLocations(readReducedRoutePoints(route));
            } else {
                route.addLocations(readRoutePoints(route.getIndex(), encrypted, ivRoute));
            }
        } catch (Exception ex) {
            TrackerLog.info(TAG, "Error while reading route " + ex.getMessage());
        }
        try {
            // Routes loaded with only reduced points are marked locked.
            route.setLocked(!fullPoints);
        } catch (SQLiteException ex) {
            TrackerLog.info(TAG, "error :" + ex.getMessage());
            return null;
        }
        return route;
    }

    /**
     * Builds a TrackerItem from the current row. Returns null at the end of the cursor or on an
     * SQLite error. Enum columns are read with values()[ordinal], and a NULL column reads as 0,
     * which gives the first constant.
     */
    TrackerItem readTracker(Cursor c) {
        String name = null;
        String phoneNumber = null;
        boolean isUser = false;
        String pwd = null;
        int typeIndex = -1;
        TrackerModel model;
        TrackerItem tracker = null;
        TailDuration tailDuration;
        if (c.isAfterLast()) return null;
        try {
            name = c.getString(c.getColumnIndex("Name"));
            phoneNumber = c.getString(c.getColumnIndex("Phone_number"));
            isUser = (c.getInt(c.getColumnIndex("Tracker_type")) == 1);
            pwd = c.getString(c.getColumnIndex("SMSPassword"));
            typeIndex = c.getInt(c.getColumnIndex("SMSFormat"));
            model = TrackerModel.values()[typeIndex];
            int durationIndex = c.getInt(c.getColumnIndex("TailLen"));
            tailDuration = TailDuration.values()[durationIndex];
            tracker = new TrackerItem(name, phoneNumber, isUser, model.name(), pwd);
            String sInterval = c.getString(c.getColumnIndex("PollInterval"));
            if (sInterval != null) {
                if (sInterval.length() > 0) {
                    // PollInterval is read as a string and parsed, so a non-empty value must be
                    // numeric.
                    int interval = Integer.parseInt(sInterval);
                    tracker.setPollInterval(interval);
                }
            }
            String imei = c.getString(c.getColumnIndex("Imei"));
            if (imei != null) {
                if (imei.length() > 0) {

                    tracker.setImei(imei);
                }
            }

            String apn = c.getString(c.getColumnIndex("Apn"));
            if (apn != null) {
                if (apn.length() > 0) {
                    tracker.setApn(apn);
                }
            }
            String extra = c.getString(c.getColumnIndex("Extra"));
            if (extra != null) {
                if (extra.length() > 0) {
                    Gson gson = new Gson();
                    Type empMapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    Map<String, Object> commandValues = gson.fromJson(extra, empMapType);
                    tracker.setCommandValues(commandValues);
                }
            }
            tracker.setTailLength(tailDuration);
            Location l = new Location("jahtikartta");
            double lat1 = decodeDegrees(c.getInt(c.getColumnIndex("Latitude")));
            double lon1 = decodeDegrees(c.getInt(c.getColumnIndex("Longitude")));

            long date1 = c.getInt(c.getColumnIndex("Save_date")) * 1000L;
            l.setLatitude(lat1);
            l.setLongitude(lon1);
            l.setTime(date1);
            // An encoded 0 decodes to exactly -180.0, which is what saveTracker writes when there
            // is no last location, so such trackers get no position.
            if (l.getLatitude() != -180.0)
                tracker.onTrackerLocation(l);
            // Non-sharing trackers are always shown. Only sharing trackers take the stored Visible
            // flag.
            if (!tracker.isSharing()){
                tracker.setVisible(true);
            }else
            tracker.setVisible(c.getInt(c.getColumnIndex("Visible")) > 0);

            tracker.setDeviceCode(c.getString(c.getColumnIndex("Original_app_id")));
            tracker.setOriginalName(c.getString(c.getColumnIndex("Original_name")));
            tracker.setIcon(c.getInt(c.getColumnIndex("Icon")));
            tracker.setIndex(c.getInt(c.getColumnIndex("ObjectId")));
            tracker.setLevel(c.getInt(c.getColumnIndex("GroupId")));
        } catch (SQLiteException e) {
            TrackerLog.info(TAG, "error :" + e.getMessage());
            return null;
        }


        return tracker;
    }

    /**
     * Receives each object found by an async query, one call per object, on the main thread.
     */
    public interface ItemListener {
        public void onItemFound(MapItem item);
    }
}
