/*
 * Application object that starts the app and acts as a hub other code reaches through getInstance.
 * Place lookups read a read-only SQLite file in the session's app directory: hasDatabase checks
 * its version table, openDatabase keeps one shared handle, and searchByName and findNearest join
 * geopoint rows with the cached community names. Map commands such as markers, centering and
 * navigation are sent as local broadcasts, and finished GPX downloads come back the same way to
 * start an import.
 */
package com.evbelor.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbelor.gpx.GpxFileImporterService;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.util.MapConfigManager;
import com.evbelor.util.RequestParams;
import com.evbelor.util.StorageVolumes;
import com.evbelor.util.TlsConfigurator;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

import app.areas.MapItem;
import app.areas.TrackerItem;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class MapApp extends Application {

  /**
   * Set at the top of onCreate; getInstance returns null before that.
   */
  private static MapApp instance;

  /**
   * One read-only handle opened lazily by openDatabase and kept open; once it is set, hasDatabase
   * skips its checks.
   */
  static SQLiteDatabase database;

  private static final String TAG = MapApp.class.getSimpleName();

  private IntentFilter intentFilter;
  private LocalBroadcastManager broadcastManager;
  MapConfigManager session;
  /**
   * Seconds since the epoch at construction, by integer division of milliseconds by 1000.
   */
  private long startTime = (new Date().getTime()) /1000;

  private FirebaseAnalytics analytics;

  /**
   * Community rows keyed by their integer id. The search methods fill the map through
   * loadCommunities only while it is empty.
   */
  public SortedMap communities = new TreeMap<Integer,Community>();

  public class Community {
    String name, region, kind;
    public Community(String name, String region, String kind) {

      this.name = name;
      this.region = region;
      this.kind = kind;

    }
    public String getName(){ return this.name; }
  }
  public static MapApp getInstance(){
    return instance;
  }

  /**
   * Uses the given context's LocalBroadcastManager, so it does not depend on onCreate. Receivers
   * get only the tracker's index, under object_id.
   */
  public static void broadcastLocationUpdate(Context context, TrackerItem data) {
    Intent intent = new Intent();
    intent.setAction("DID_UPDATE_LOCATION");
    intent.putExtra("object_id", data.getIndex());
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void broadcastStartPurchase (Context context) {
    Intent intent = new Intent();
    intent.setAction("START_PURCHASE");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

  }

  /**
   * Returns true at once when the shared handle is open. Otherwise it checks the file on its own
   * short-lived handle. The file is valid only if every version row names community or geopoint
   * with version 2. Rows (community,2),(geopoint,2) give true. A row (geopoint,1) or any other
   * table name stops the loop with false. An empty table, a missing directory or a file that will
   * not open also give false.
   */
  public boolean hasDatabase() {
    boolean hasDb = false;
    if (database != null) return true;

    if (getSession().getAppDirectory() == null) return false;

    SQLiteDatabase db;
    try {
      db = SQLiteDatabase.openDatabase(getSession().getAppDirectory() + "/jahtikartta.db", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
    } catch (SQLiteException e) {
      return hasDb;
    }
    try {
      Cursor c = db.rawQuery("SELECT * FROM version", null);
      c.moveToFirst();

      boolean valid = false;
      while (!c.isAfterLast()) {
        String table = c.getString(0);
        int version = c.getInt(1);
        if (table.equalsIgnoreCase("community") || table.equalsIgnoreCase("geopoint")) {
          if (version == 2) {
            valid = true;
            // The cursor advances only on a matching row, and every other branch breaks, so the
            // loop cannot spin on one row.
            c.moveToNext();
          } else {
            valid = false;
            break;
          }
        } else {
          valid = false;
          break;
        }

      }
      c.close();
      hasDb = valid;
    } catch (SQLiteException e) {
        TrackerLog.info(TAG, "Caught an error");
    } catch (Exception e) {
      TrackerLog.info(TAG, "Caught unknown error");
    }
      db.close();
      return hasDb;
  }

  public MapConfigManager getSession() {
    return this.session;
  }

  public String getDataDir(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
    } catch (Exception e) {}
    return "";

  }

  /**
   * Column 0 is the id; columns 1 to 3 are name, region and kind. A duplicate id replaces the
   * earlier entry. On a query error, the rows already read stay in the map.
   */
  void loadCommunities() {
    openDatabase();
    if (database == null) return;
    try {

      Cursor c = database.rawQuery("SELECT * FROM community", null);
      c.moveToFirst();

      while (!c.isAfterLast()) {
        Community community = new Community(c.getString(1), c.getString(2), c.getString(3));
        int id = c.getInt(0);
        communities.put(id, community);
        c.moveToNext();
      }
      c.close();
    } catch (SQLiteException e) {
      TrackerLog.info("LoadCommunityDB", "Caught an error");
    }
  }

/**
 * The shared handle is opened only after hasDatabase accepts the file, so later queries see the
 * expected tables.
 */
void openDatabase() {
  if (database != null) return;
  if (!hasDatabase()) {
    TrackerLog.warn(TAG, "No database");
    return;
  }
  database = SQLiteDatabase.openDatabase(getSession().getAppDirectory() + "/jahtikartta.db", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
}
  /**
   * Returns null without a database. Otherwise it returns places whose name starts with the given
   * text, using a bound LIKE pattern. Each entry is the place name, followed by ", " and the
   * community name when the id in column 3 is known.
   */
  public List searchByName (String name) {
    openDatabase();
    if (database == null) return null;
    if (communities.size() == 0) loadCommunities();
    List items = new ArrayList<RequestParams>();
    int communityId;
    String text = name;
    Cursor c = database.rawQuery("SELECT * FROM geopoint WHERE name like ?", new String[] { name + "%" });
    c.moveToFirst();
    while (!c.isAfterLast()) {
      communityId = c.getInt(3);
      Community community = (Community)communities.get(communityId);
      text = new String(c.getString(0));
      if (community != null) text=text+ ", " + community.getName();
      // Columns 1 and 2 hold whole microdegrees, which is what the integer GeoPoint constructor
      // takes.
      GeoPoint destination = new GeoPoint(c.getInt(1),c.getInt(2));
      items.add(new RequestParams(text, destination));
      // The check runs after adding, so the cut comes at 101 places. A "too many results" entry at
      // 0,0 then makes 102 entries.
      if (items.size() > 100) {
        String message = "too many results";
        items.add(new RequestParams(message, new GeoPoint(0,0)));
        break;
      }
      c.moveToNext();
    }
    c.close();
    return items;

  }
    /**
     * Returns null without a database, an empty list when nothing lies in the box, and otherwise a
     * one-element list with the closest place.
     */
    public List findNearest (GeoPoint where) {

      openDatabase();
      if (database == null) return null;
      if (communities.size() == 0) loadCommunities();
      List items = new ArrayList<RequestParams>();

      String databaseFile = getSession().getAppDirectory()+"/jahtikartta.db";
      if (database == null) {
        database = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
      }

      // The box reaches 10000 microdegrees (0.01 degrees) on each side, with strict bounds. At
      // latitude 60.5 (60500000), latitudes 60490001 to 60509999 are kept.
      String query = "SELECT * FROM geopoint WHERE latitude<" + (where.getLatitudeE6()+10000) +
                                                                 " and latitude>" + (where.getLatitudeE6()-10000) +
                                                                 " and longitude<" + (where.getLongitudeE6()+10000) +
                                                                 " and longitude>" + (where.getLongitudeE6()-10000);
      TrackerLog.info("main", query);
      Cursor c = database.rawQuery(query, null);
      c.moveToFirst();

      while (!c.isAfterLast()) {
        int communityId = c.getInt(3);
        Community community = (Community)communities.get(communityId);
        String text = new String(c.getString(0));
        if (community != null) text=text+ ", " + community.getName();
        GeoPoint destination = new GeoPoint(c.getInt(1),c.getInt(2));
        items.add(new RequestParams(text, destination));
        c.moveToNext();
      }
      c.close();
      int pick = 0;

      if (items.size() == 0) return items;

      // distanceTo gives meters. Any place inside the box is nearer than this start value. On ties
      // the earlier row is kept.
      int shortest = 9000000;


      for (int i = 0; i<items.size(); i++) {
        int distance = ((RequestParams)items.get(i)).getPoint().distanceTo(where);
        if (distance < shortest) {
          shortest = distance;
          pick = i;
        }
      }

      // Create a list with only one. That which is the nearest.

      List shortList = new ArrayList<RequestParams>();
      shortList.add((RequestParams)items.get(pick));
      return shortList;

    }

    /**
     * The position is sent as E6 integers. broadcastManager is set in onCreate, so this method and
     * the other instance broadcast methods need onCreate to have run.
     */
    public void addMarker(String message, GeoPoint position) {
      Intent intent = new Intent();
      intent.setAction("ADD_MARKER");
      intent.putExtra("latitude", position.getLatitudeE6());
      intent.putExtra("longitude", position.getLongitudeE6());
      intent.putExtra("name", message);
      broadcastManager.sendBroadcast(intent);

    }

    public void addRoute() {
      Intent intent = new Intent();
      intent.setAction("ADD_ROUTE");
      broadcastManager.sendBroadcast(intent);
    }

    public void centerTo(GeoPoint point) {
      if (point == null) return;
      Intent intent = new Intent();
      intent.setAction("CENTER_TO");
      intent.putExtra("latitude", point.getLatitudeE6());
      intent.putExtra("longitude", point.getLongitudeE6());
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * The destination travels in the session settings, not in the intent. It is stored before
     * sending, so a NAVIGATE_TO receiver can read it from selectedItem.
     */
    public void navigateTo(MapItem destination){
      Intent intent = new Intent();
      session.getSettings().selectedItem = destination;
      intent.setAction("NAVIGATE_TO");
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the recipient (to) and the note (body) go into the intent.
     */
    public void sendSms(String label, String note, String recipient) {
      Intent intent = new Intent();
      intent.setAction("SEND_SMS_TO_TRACKER");
      intent.putExtra("to", recipient);
      intent.putExtra("body", note );
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * If session.setup() returns false, onCreate returns before purchases, TLS, the locale,
     * super.onCreate and the GPX receiver are set up.
     */
    @Override
    public void onCreate() {

      instance = this;

      // The defaults of prefs.xml are in place before anything listens, so that only a user's own
      // change reaches the listeners.
      androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      analytics = FirebaseAnalytics.getInstance(this);

      StorageVolumes.discoverVolumes(this);

      session = new MapConfigManager(this);
      if (session.setup() == false) return;

      Purchases.setLogLevel(LogLevel.DEBUG);

      Purchases.configure(
          new PurchasesConfiguration.Builder(getInstance(), "REVENUECAT_API_KEY").build()
      );

      // A failure to install the trust manager is logged, and startup continues.
      try {
        TlsConfigurator.installTrustManager();

      } catch (Exception e) {
        TrackerLog.debug(TAG, "Ignoring expired cert");
      }

      Locale myLocale;

      final Locale locale = getResources().getConfiguration().locale;

      // Norwegian locales are shown with the Swedish resources
      if (locale.getLanguage().equals("no") || locale.getLanguage().equals("nb") || locale.getLanguage().equals("nn")) {
        myLocale = new Locale("sv", "SE");
        Resources res = getBaseContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = new android.content.res.Configuration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
      }
      TrackerLog.info(TAG, "Data dir is " + getDataDir(this));
      super.onCreate();
      TrackerLog.info(TAG, getString(R.string.app_name) + " v. 1.32.15 started");

      // Registered only on the local manager, so only DOWNLOAD_GPX intents sent through
      // LocalBroadcastManager reach it.
      intentFilter = new IntentFilter();
      intentFilter.addAction("DOWNLOAD_GPX");
      broadcastManager.registerReceiver(downloadReceiver, intentFilter);

    }

    public void stopNavigating () {
      Intent intent = new Intent();
      intent.setAction("STOP_NAVIGATING");
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * The toast is shown for every DOWNLOAD_GPX broadcast, but the import starts only when a file
     * name is present and result is true. Any exception, such as missing extras, is logged at
     * debug level and dropped.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          if (intent.getAction().compareTo("DOWNLOAD_GPX") == 0) {
            boolean result = intent.getExtras().getBoolean("result");
            String gpxFile = intent.getExtras().getString("file");
            TrackerLog.info(TAG, "File downloaded " + gpxFile + " result " + result);
            Toast.makeText(MapApp.this, "File downloaded", Toast.LENGTH_SHORT).show();
            File file = new File(gpxFile);
            if (gpxFile != null && result == true) {
              GpxFileImporterService.startImport(MapApp.this, file);

            }
          }
        } catch (Exception e) {
          TrackerLog.debug(TAG, "Exception handling intent " + e.getMessage());
        }
      }
    };


  }
