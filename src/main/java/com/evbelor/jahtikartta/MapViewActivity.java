/*
 * Hosts the main map screen: a Google Maps view that shows tile overlays chosen in preferences,
 * the device's own position, the positions of GPS trackers, and a compass driven by the
 * accelerometer and magnetometer. Positions, tracker trails, progress reports and commands arrive
 * as broadcasts in actionReceiver, which passes them to the centering, navigation and toolbar
 * methods below. Persistent state lives in the session's MapSettings object appState, which is
 * reloaded in onStart and saved in onStop and onDestroy, so camera center, zoom, follow modes and
 * toolbar states carry across restarts. Map work can only begin once getMapAsync hands the
 * GoogleMap to initMap, and several methods use googleMap or trailOverlay without a null check, so
 * they must not run before that. While appState.activeRoute or appState.activeLayer is set, the
 * tools toolbar becomes an edit toolbar and tracker following is refused.
 */
package com.evbelor.jahtikartta;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbelor.compass.CompassView;
import com.evbelor.compass.RotatingButton;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.LocationService;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.main.MapApp;
import com.evbelor.util.AboutDialog;
import com.evbelor.util.Bearings;
import com.evbelor.util.BottomNavigatorView;
import com.evbelor.util.Cancellable;
import com.evbelor.util.FrameTimer;
import com.evbelor.util.MapSettings;
import com.evbelor.util.NetworkUtil;
import com.evbelor.util.StorageVolumes;
import com.evbelor.util.TileCounterService;
import com.evbelor.util.TileDownloaderService;
import com.jorma.jahtikartta.R;

import account.BackgroundLocationNoticeDialog;
import app.account.FindPlaceFragment;
import app.account.GpsStatusFragment;
import app.account.LocationNoticeDialog;
import app.account.MapActivity;
import app.account.MapSourceDialog;
import app.account.PurchaseFragment;
import app.account.PurchaseManager;
import app.account.SettingsFragment;
import app.account.TileDownloadDialog;

import app.areas.CoordBounds;
import app.areas.MapItem;
import app.areas.MapLineOverlay;
import app.areas.ObjectListFragment;
import app.areas.RectangleOverlay;
import app.areas.Route;
import app.areas.TrackerItem;
import app.areas.Waypoint;

import org.osmdroid.util.GeoPoint;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import com.ncapdevi.fragnav.FragNavController;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import app.map.tiles.MapTileProvider;
import app.map.tiles.PresetTileSource;
import app.map.tiles.TileSourceInfo;
import app.map.tiles.TileWriter;

/**
 * Preference changes arrive through onSharedPreferenceChanged, registered in onCreate and
 * unregistered in onDestroy. Bottom navigator taps arrive through onItemClick, where position 0
 * stands for the map and higher positions for the accessory fragments.
 */
public class MapViewActivity
        extends MapActivity
    implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        BottomNavigatorView.ItemClickListener {
    private static final String logTag;

    // STATICS
    private static boolean gpsErrorShown;
    private static final Runnable emptyTask;
    public static long maxCacheAge;       // 10 years in millis
    /**
     * Set false in onStart and true in onStop; being static, it reflects the most recent instance
     * in the process.
     */
    private static boolean stopped;
    /**
     * Static, so it outlives activity recreation. The startup toolbar animation runs only on the
     * first start in a process where the license is already accepted, and the post in onStart
     * clears the flag when that happens.
     */
    static boolean firstStart;
    /**
     * Also static: once runStartupAnimation has scheduled its close, open and restore sequence,
     * later calls only restore the saved toolbar states.
     */
    static boolean startupScheduled;

    private MapScaleView scaleView;
    /**
     * True when the platform is Android Q or older, where no separate request is made, or after
     * the background location permission is granted. doStop keeps the location service running
     * after the activity stops only when this is set.
     */
    private boolean backgroundLocationAllowed;
    private TileOverlay mapLayer;                           // the map layer associated with current mapSource
    private TileOverlay boundaryLayer;                      // the map layer associated with property boundaries
    /**
     * Read by updateNightMode: when it holds a tile provider, dark mode inverts that provider's
     * tiles; when it is empty, a map style is used instead. Each updateMapSource call replaces it.
     */
    private WeakReference mapSourceRef;                     // map view source provider
    /**
     * Owned by scheduleAutoCenter, which removes it from uiHandler before posting a replacement,
     * so at most one recentering countdown is pending.
     */
    private Runnable pendingCenterTask;                     // Temporary gui centering task, cancelled if next delayed task is scheduled
    private SettingsFragment locationSettings;
    MapSettings appState;
    /**
     * Taken from the session's default tracker in setupMap, so it is null until the map is ready;
     * onLocationUpdate and onHeadingChanged check for that, and doDestroy drops it.
     */
    TrackerItem ownTracker;        // user own tracker
    /**
     * Shared by the foreground and background location requests so that only one is outstanding.
     * Each listener callback clears it, and a request made while it is set is ignored rather than
     * queued.
     */
    private boolean permissionRequestPending;

    // SENSORS
    Sensor accelerometer;
    Sensor magnetometer;
    private SensorManager sensorManager;

    private String mapSourceName;                           // name of current map source
    /**
     * Bounds seen at the previous camera-idle event; onMapMoved compares against them and skips
     * all work when the camera settled exactly where it was.
     */
    private LatLngBounds lastBounds;
    private GoogleMap googleMap;
    /**
     * Looked up from the same layout id as mapView below, so both fields refer to one widget; only
     * mapView receives the lifecycle calls and is nulled in onDestroy.
     */
    MapView mapViewWidget;
    /**
     * Held from onCreate until onLocationUpdate receives the first non-null location, then
     * released and set to null. onDestroy releases it only if it is still non-null, so it is never
     * released twice.
     */
    protected PowerManager.WakeLock wakeLock;
    private MapView mapView;
    /**
     * Blue line overlay from appState.position to the navigation destination. It is created in
     * setupMap, and after that startNavigatingTo, stopNavigating, updateDestinationInfo and
     * onLocationUpdate use it without a null check.
     */
    private MapLineOverlay trailOverlay;
    MapApp app;
    AboutDialog aboutDialog;
    private IntentFilter actionFilter;
    private IntentFilter powerFilter;
    private FirebaseAnalytics analytics;
    private FragNavController accessoryTabs;
    private BottomNavigatorView bottomNavigator;
    private boolean keyHandled;
    private PurchaseFragment purchaseFragment;

    // GLOBALS
    private FrameTimer sharedState = new FrameTimer();
    /**
     * Non-null only while a hide animation of the bottom navigator runs. Its listener clears it on
     * end or cancel, which lets showBottomNavigator tell whether a slide is still in progress.
     */
    private ObjectAnimator bottomAnimator = null;
    /**
     * startOrQueueActivity appends to this list. onActivityResult with request code 1099 removes
     * the head through startNextPendingIntent and starts the next entry, so queued activities run
     * one after another.
     */
    private List pendingIntents = new ArrayList();           // queued activity intents, the first one is running
    /**
     * Latest system bar insets recorded by applyWindowInsets; null until the first insets pass.
     */
    private Insets contentInsets = null;
    /**
     * Starts true so the permission chain in initMap waits. requestNotificationPermission clears
     * it on every outcome, including platforms below Android 13 where nothing is asked.
     */
    private boolean notificationPermissionPending = true;
    private PurchaseManager purchaseManager = null;
    /**
     * Created during field initialisation, which for an activity happens on the main thread, so
     * every Runnable posted to it runs on the UI thread.
     */
    private final ActivityHandler uiHandler = new ActivityHandler(this);
    /**
     * -1 means no accuracy has been reported yet, so the first SENSOR_STATUS_UNRELIABLE report
     * counts as a change; startOrientationSensors resets it to -1.
     */
    int lastSensorAccuracy = -1;
    int lastSensorValue = -1;
    /**
     * Computed in onStart from the sticky battery broadcast; it is true only for
     * BATTERY_STATUS_CHARGING, not for a full battery.
     */
    boolean charging = false;
    GpsStatusFragment gpsStatusFragment = null;
    FindPlaceFragment infoFragment = null;

    // TASKS
    private Runnable updateTask = new Runnable()
    {
        @Override
        public void run() {
            centerToTracker();
        }
    };

    Random random = new Random();

    /**
     * Most recent location from LOCATION_SERVICE_PARCEL, possibly null. It is the origin for
     * tracker distance and bearing, and the point the camera returns to when heading-up rotation
     * changes the bearing.
     */
    Location lastLocation = null;

    /**
     * Registered twice in registerReceivers: on the local broadcast bus for the app's own actions,
     * and with the system for power connect and disconnect. onReceive therefore sees both kinds,
     * and onDestroy must unregister both.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        // Two independent if-chains test the action. The first chain has no return, so every
        // intent also runs through the second chain, but since the action names differ, at most
        // one branch acts.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent carries no destination. Navigation targets whatever appState.selectedItem
            // holds when the broadcast arrives, and startNavigatingTo dereferences it.
            // selectTab(0) then returns to the map so the line is visible.
            if (intent.getAction().compareTo("NAVIGATE_TO") == 0) {
                analytics.logEvent("navigate_to_destination", null);
                startNavigatingTo(appState.selectedItem);
                selectTab(0);
            } else if (intent.getAction().compareTo("CENTER_TO") == 0) {
                // Both follow modes are switched off first; otherwise the next location or tracker
                // update would pull the camera away from the requested point.
                setFollowTracker(false);
                setFollowMyLocation(false);
                // Coordinates arrive as int extras and go through GeoPoint's int constructor,
                // which takes microdegrees, so 60170000 means 60.17 degrees. A missing extra
                // becomes 0.
                GeoPoint loc = new GeoPoint(intent.getIntExtra("latitude", 0), intent.getIntExtra("longitude", 0));
                centerTo(loc);
                selectTab(0);
            } else if (intent.getAction().compareTo("SHOW_FIND_PLACE_VIEW") == 0) {
                selectTab(2);
            } else if (intent.getAction().compareTo("STOP_NAVIGATING") == 0) {
                stopNavigating();
            } else if (intent.getAction().compareTo("ADD_ROUTE") == 0) {
                selectTab(0);
                startNewRoute();
            } else if (intent.getAction().compareTo("STOP_EDIT_ROUTE") == 0) {
                // Leaves editing without calling resetState on the route, which the stop button in
                // showRouteEditMenu does call; the tools toolbar returns to tracker mode.
                appState.activeRoute = null;
                showTrackerToolbar();
                updateDestinationInfo();
            } else if (intent.getAction().compareTo("MAP_LOADING") == 0) {
                // When the sender omits the progress extra, -1 is shown, as in "Map tile loading
                // -1%".
                int progress = intent.getIntExtra("progress", -1);
                showStatus("Map tile loading " + progress + "%");
            } else if (intent.getAction().compareTo("ADD_MARKER") == 0) {
                selectTab(0);
                addMarker(intent.getStringExtra("name"), new GeoPoint(intent.getIntExtra("latitude", 0), intent.getIntExtra("longitude", 0)));
            } else if (intent.getAction().compareTo("TILE_CACHE_SIZE") == 0) {
                // Records when the count arrived, in seconds since the epoch, then stores and
                // persists the size and passes it to TileWriter.
                Date today = new Date();
                appState.lastFileCountTime = today.getTime() / 1000;
                appState.currentCacheSize = intent.getLongExtra("size", 0);
                app.getSession().saveSettings();
                TileWriter.setCurrentCacheSize(appState.currentCacheSize);
                TrackerLog.info(logTag, "Tile cache size " + intent.getLongExtra("size", 0));
            }

            // Connecting or disconnecting power re-reads the battery status, because a charging or
            // full battery keeps the screen on.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
                updateKeepScreenOn();
            else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
                updateKeepScreenOn();
            else if (intent.getAction().compareTo("DB_INSTALL_RESULT") == 0)
            {
                TrackerLog.info(logTag, "DB_INSTALL_RESULT");
                // getBoolean returns false for a missing key, so an intent without a result counts
                // as a failed installation and shows the dialog.
                boolean state = intent.getExtras().getBoolean("result");
                if (!state) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mapView.getContext());
                    alert.setMessage(R.string.db_installation_failed);
                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) { }
                            }
                    );
                    alert.show();
                }
                TrackerLog.info(logTag, "DB ready " + state);
            }
            else if (intent.getAction().compareTo("DB_INSTALL_PROGRESS") == 0) {
                int progress = intent.getIntExtra("progress", 0);
                // Joins the localized label and the percentage; progress 42 gives "<label> 42%".
                String progressText = String.format("%s %d%%", getString(R.string.installing_location_db), progress);
                showStatus(progressText);
            }
            else if (intent.getAction().compareTo("FILE_MOVE_PROGRESS") == 0) {
                String progressText = String.format("%s %s", getString(R.string.file_move_progress), intent.getStringExtra("progress"));
                showStatus(progressText);
            }
            else if (intent.getAction().compareTo("FILE_MOVE_RESULT") == 0) {
                boolean state = intent.getExtras().getBoolean("result");
                if (!state) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mapView.getContext());
                    alert.setMessage(R.string.file_move_failed);
                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) { }
                            }
                    );
                    alert.show();
                }
            }
            else if (intent.getAction().equals("LOCATION_SERVICE_PARCEL"))
            {
                // The status fragment receives the new location together with the previous one
                // before lastLocation is overwritten. Swapping these two steps would pass the new
                // location as its own predecessor. The fragment is updated only while its
                // container is visible.
                Location location = intent.getParcelableExtra("location");
                if (findViewById(R.id.fragment_gps_status).getVisibility() == View.VISIBLE)
                    if (gpsStatusFragment != null)
                        gpsStatusFragment.updateLocation(location, lastLocation, true);
                lastLocation = location;
                onLocationUpdate(location);
            }
            else if (intent.getAction().equals("LOCATION_SERVICE_BAD_PARCEL"))
            {
                // Locations flagged as bad only reach a visible status fragment; they never
                // replace lastLocation or move the map.
                if (findViewById(R.id.fragment_gps_status).getVisibility() != View.VISIBLE || gpsStatusFragment == null)
                    return;
                Location location = intent.getParcelableExtra("location");
                gpsStatusFragment.updateLocation(location, lastLocation, false);
            }
            else if (intent.getAction().equals("LOCATION_SERVICE_GPS_STATUS"))
            {
                int used = intent.getIntExtra("satUsed", 0);
                int total = intent.getIntExtra("satTotal", 0);
                if (findViewById(R.id.fragment_gps_status).getVisibility() == View.VISIBLE)
                    if (gpsStatusFragment != null)
                        gpsStatusFragment.setSatelliteCount(used, total);
            }
            else if (intent.getAction().equals("LOCATION_SERVICE_GPS_ERROR"))
            {
                // gpsErrorShown is static and set only when the user presses OK. A dialog closed
                // any other way lets the next error show again, while after OK no further GPS
                // error dialogs appear for the life of the process.
                if (gpsErrorShown)
                    return;
                final AlertDialog.Builder alert = new AlertDialog.Builder(MapViewActivity.this);
                String message = intent.getStringExtra("message");
                alert.setMessage(message);
                alert.setPositiveButton(
                    getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            gpsErrorShown = true;
                        }
                    }
                );
                alert.show();
            }
            else if (intent.getAction().compareTo("START_PURCHASE") == 0) {
                PurchaseManager.getInstance().purchaseProFeature(MapViewActivity.this);
            }
            else if (intent.getAction().compareTo("SEND_SMS_TO_TRACKER") == 0) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + intent.getStringExtra("to")));  // This ensures only SMS apps respond
                sendIntent.putExtra("sms_body", intent.getStringExtra("body"));
                // Goes through the activity queue, so an SMS screen requested while another queued
                // activity is open waits for that activity's result.
                startOrQueueActivity(sendIntent);
            }
            else if (intent.getAction().compareTo("LOCATION_NOTICE_SHOWN") == 0) {
                // Starts the notification request, whose outcome clears
                // notificationPermissionPending and so releases the location request polled in
                // initMap.
                requestNotificationPermission();
            }
            else if (intent.getAction().compareTo("BG_LOCATION_NOTICE_SHOWN") == 0) {
                // requestBackgroundLocationPermission returns at once if another permission
                // request is still pending.
                requestBackgroundLocationPermission();
            }
            else if (intent.getAction().compareTo("DID_UPDATE_LOCATION") == 0)
            {
                // Looks the tracker up by object id (0 when the extra is missing); an id that
                // matches no tracker is ignored.
                int oid = intent.getExtras().getInt("object_id", 0);
                TrackerItem item = (TrackerItem) MapDatabase.peekInstance().getObject(oid, MapDatabase.ObjectType.GpsTracker);
                if (item != null)
                    updateTrackerInfo(item);
            }
            else if (intent.getAction().equals("TRACKER_LOCATION_UPDATE"))
            {
                // Replaces the tracker's whole trail with the received list. The old locations are
                // cleared before the new ones are added, so repeated broadcasts do not duplicate
                // points. The trail is then made visible and the info row refreshed.
                ArrayList<Location> list = intent.getParcelableArrayListExtra("location_list");
                int oid = intent.getExtras().getInt("object_id", 0);
                TrackerItem item = (TrackerItem) MapDatabase.peekInstance().getObject(oid, MapDatabase.ObjectType.GpsTracker);
                if (item == null) {
                    return;
                }
                item.getTrail().getLocations().clear();
                TrackerLog.info(logTag, "Received location list for " + item.getName() + " size " + list.size());
                item.getTrail().addLocations(list);
                item.getTrail().setVisible(true);
                item.prepareNavigation();
                updateTrackerInfo(item);
            }
        }

    };

    /**
     * Derives the device heading from accelerometer and magnetometer readings. Both sensors share
     * this one listener, registered in startOrientationSensors and unregistered in doStop and
     * onDestroy.
     */
    private SensorEventListener orientationListener = new SensorEventListener()
    {
        // Filtered sensor state, updated in place by smooth. The magnetic vector stays at zero
        // until magnetometer events move it.
        float[] accelerometerValues = new float[3];
        float[] magneticValues = new float[3];
        float[] rotationMatrix = new float[9];
        float[] inclinationMatrix = new float[9];
        float[] orientationAngles = new float[3];

        // low pass filter, moves the base values toward the new values
        public float[] smooth(float[] newValues, float[] baseValues)
        {
            if (baseValues == null)
                return newValues;

            final float alpha = 0.15f;

            for (int i = 0; i < newValues.length; i++) {
                baseValues[i] = baseValues[i] + (newValues[i] - baseValues[i]) * alpha;
            }

            return baseValues;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            // mapView becomes null in onDestroy, and the dialog below needs its context.
            if (mapView == null) {
                TrackerLog.debug(logTag, "Received sensor event w/o mapview");
                return;
            }
            // The unreliable-sensor dialog appears only on a change into SENSOR_STATUS_UNRELIABLE
            // and only while appState.initialized is false. Either button sets initialized, so
            // once answered it does not show again while the flag stays set; OK also re-registers
            // the sensors.
            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
                if (lastSensorAccuracy != accuracy && !appState.initialized) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mapView.getContext());
                    alert.setMessage(getApplicationContext().getString(R.string.orientation_sensor_unreliable));
                    alert.setPositiveButton(getApplicationContext().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    appState.initialized = true;
                                    startOrientationSensors();
                                }
                            }
                    );
                    alert.setNegativeButton(getApplicationContext().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    appState.initialized = true;
                                }
                            }
                    );

                    alert.show();
                }
            lastSensorAccuracy = accuracy;
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            int type = event.sensor.getType();

            // Magnetometer events only update the filtered magnetic values. The heading is
            // computed on accelerometer events, so heading updates follow the accelerometer's
            // rate.
            if (type != Sensor.TYPE_ACCELEROMETER)
            {
                if (type == Sensor.TYPE_MAGNETIC_FIELD)
                    smooth(event.values.clone(), magneticValues);
                return;
            }
            smooth(event.values.clone(), accelerometerValues);

            // getRotationMatrix returns false when the readings give no usable rotation, for
            // instance in free fall; no heading is reported then.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues))
            {
                // getOrientation gives the azimuth in radians from -pi to pi. It is converted to
                // degrees, shifted by 360 and reduced modulo 360 into 0..359; for example, -90
                // degrees becomes (-90 + 360) % 360 = 270.
                final int azimuth = (int) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientationAngles)[0]) + 360) % 360;
                onHeadingChanged(azimuth);
            }
        }
    };

    /**
     * Posted by showStatus three seconds after each message. It holds the activity weakly, so a
     * pending hide does nothing once the activity has been collected.
     */
    private WeakActivityRunnable hideStatusTask = new WeakActivityRunnable(this) {
        @Override
        public void runWithActivity(MapViewActivity activity) {
            View statusLayout = activity.findViewById(R.id.toolbar_status_status);
            if (statusLayout != null)
                statusLayout.setVisibility(View.GONE);
        }
    };

    /**
     * The pending hide of the bottom navigator. peekBottomNavigator replaces it, and
     * showBottomNavigator and setBottomNavigatorVisible(true) cancel it, so only one hide is ever
     * scheduled.
     */
    private WeakActivityRunnable pendingDelayedTask = null;

    static {
        logTag = "MapViewActivity";
        emptyTask = new Runnable() {
            @Override
            public void run() { }
        };
        maxCacheAge = 315360000000L;
        stopped = false;
        firstStart = true;
        startupScheduled = false;
    }

    /**
     * Brings the bottom navigator into view immediately, without animation. It cancels a scheduled
     * hide; a running hide animation is cancelled and the bar snapped to its shown position, and a
     * bar resting exactly on the hidden line is lifted. Its reference height is
     * android.R.id.content, whereas setBottomNavigatorVisible uses content_root minus its bottom
     * padding.
     */
    private void showBottomNavigator()
    {
        if (pendingDelayedTask != null)
            uiHandler.removeCallbacks(pendingDelayedTask);
        pendingDelayedTask = null;
        final View bv = findViewById(R.id.bottomNavigatorView);
        int y = findViewById(android.R.id.content).getHeight();
        TrackerLog.info(logTag, "bv y=" + bv.getY());
        if (bottomAnimator != null)
        {
            bottomAnimator.cancel();
            bv.setY(y - bv.getHeight());
        }

        if ((int) bv.getY() == y)
            bv.setY(y - bv.getHeight());
    }

    /**
     * Slides the bottom navigator over 500 ms. The hidden position is the content height minus its
     * bottom inset padding, so the bar sits just above the system bar; the shown position is that
     * value minus the bar height. Example: content 2000 px with 100 px padding gives a hidden y of
     * 1900, and a 150 px bar shows at y = 1750. Positions are compared after truncation to int.
     */
    private void setBottomNavigatorVisible(boolean show)
    {
        final View bv = findViewById(R.id.bottomNavigatorView);
        View content = findViewById(R.id.content_root);

        int y = content.getHeight() - content.getPaddingBottom();
        TrackerLog.info(logTag, "bv y=" + bv.getY());
        TrackerLog.info("bottom navigator", "View position: x=" + bv.getX() + ", y=" + bv.getY() + ", width=" + bv.getWidth() + ", height=" + bv.getHeight());

        // Hiding animates only when the bar is above the hidden line; a bar already there stays
        // put.
        if (!show)
        {
            if ((int) bv.getY() < y) {
                // With a single target value, the animator starts from the current y.
                bottomAnimator = ObjectAnimator.ofFloat(bv, "y", new float[]{(float) y});
                bottomAnimator.setDuration(500);
                bottomAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Cleared on cancel as well as on end, because showBottomNavigator cancels
                        // this animator and then relies on the field being null.
                        bottomAnimator = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
                bottomAnimator.start();
            }
        }
        else
        {
            // The show animation starts only when the bar sits exactly on the hidden line; from
            // any other position, such as mid-slide, the bar is left as it is.
            ObjectAnimator trAnim = null;
            if ((int) bv.getY() == y)
                trAnim = ObjectAnimator.ofFloat(bv, "y", new float[] { (float) (y - bv.getHeight()) });
            // Showing always cancels a scheduled hide, even when no animation is needed.
            if (pendingDelayedTask != null)
            {
                uiHandler.removeCallbacks(pendingDelayedTask);
            }
            pendingDelayedTask = null;
            if (trAnim == null)
                return;
            trAnim.setDuration(500);
            trAnim.start();
        }
    }

    /**
     * Pads the view by the system bar insets, which is needed because onCreate turns off fitting
     * the decor to system windows. The insets are returned unconsumed so child views still receive
     * them.
     */
    private void applyWindowInsets(View rootView) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                contentInsets = bars;
                return insets;
            }
        });
        // Requests an insets pass now, so the padding applies without waiting for the next system
        // change.
        ViewCompat.requestApplyInsets(rootView);
    }

    // starts or stops the location service according to the gps preference
    private void updateLocationService() {
        Boolean gpsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_gps_preference", true);
        // Either fine or coarse permission is enough. With neither granted, the service is left as
        // it is, neither started nor stopped.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TrackerLog.info(logTag, "Missing location permission");
            return;
        }
        if (gpsEnabled)
            LocationService.start(this, 86400);
        else
            LocationService.stop(this);
    }

    /**
     * Builds the accessory tab controller over four root fragments; bottom navigator position i
     * shows fragment i - 1 (see selectTab), and position 0 is the map itself. locationSettings is
     * assigned here, and the permission callbacks call reloadPreferences on it, so this must run
     * in onCreate before any of them fire.
     */
    private void setupAccessoryTabs(Bundle savedInstanceState) {

        purchaseFragment = PurchaseFragment.newInstance();

        // The list order fixes the tab numbers: 1 object list, 2 find place, 3 purchase, 4
        // settings.
        List fragments = new ArrayList(4);
        fragments.add(ObjectListFragment.newInstance());
        fragments.add(FindPlaceFragment.newInstance());
        fragments.add(purchaseFragment);
        fragments.add(locationSettings = (SettingsFragment) SettingsFragment.newInstance());

        accessoryTabs = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.fragment_asseccory_view)
                .transactionListener(new FragNavController.TransactionListener()
                {
                    @Override
                    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType tab)
                    {
                        TrackerLog.info(logTag, "onFr");
                    }
                    @Override
                    public void onTabTransaction(Fragment fragment, int newPosition)
                    {
                        TrackerLog.info(logTag, "onTab");
                    }
                }).rootFragments(fragments)
                .build();

        // The navigator reports taps to onItemClick, which forwards them to selectTab.
        bottomNavigator = (BottomNavigatorView) findViewById(R.id.bottomNavigatorView);
        bottomNavigator.setOnBottomNavigatorViewItemClickListener(this);
    }

    /**
     * Saves what must survive the stop: the camera center in microdegrees, the zoom truncated to
     * an int, and the panel states held in the toggle tags; then it persists the session. It
     * unregisters the orientation listener, and keeps the location service running only when
     * background location is allowed and either location sharing is subscribed or background
     * navigation is enabled.
     */
    private void doStop()
    {
        try {
            // Converts to microdegrees by multiplying by 1e6 and truncating, so 60.1699 becomes
            // 60169900. Before the map is ready, googleMap is null; the catch below logs the
            // failure so the rest of doStop still runs.
            LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            appState.mapCenter.setLatitudeE6((int) (geoPoint.latitude * 1E6));
            appState.mapCenter.setLongitudeE6((int) (geoPoint.longitude * 1E6));
            appState.zoomLevel = (int) googleMap.getCameraPosition().zoom;
        } catch (Exception e)
        {
            TrackerLog.debug(logTag, "Error in doStop " + e.getLocalizedMessage());
        }

        // Each toggle's tag mirrors its panel state. A null tag means the panel was never
        // positioned, and the saved value is kept.
        View toggle = findViewById(R.id.button_toggle_compass);
        if (toggle != null && toggle.getTag() != null)
            appState.showCompass = (Boolean) toggle.getTag();
        toggle = findViewById(R.id.button_toggle_tools_tb);
        if (toggle != null && toggle.getTag() != null)
            appState.toolsToolbarState = MapSettings.ToolsToolbarState.values()[((Integer) toggle.getTag()).intValue()];
        toggle = findViewById(R.id.button_toggle_map_tb);
        if (toggle != null && toggle.getTag() != null)
            appState.showMapToolbar = (Boolean) toggle.getTag();

        app.getSession().saveSettings();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(orientationListener);

        boolean backgroundNavigationEnabled = SettingsFragment.isBackgroundNavigationEnabled(this);
        if (backgroundLocationAllowed && (SharingManager.getInstance().isSubscribed() || backgroundNavigationEnabled))
        {
            LocationService.start(this, 86400);
        } else {
            LocationService.stop(this);
        }
    }

    /**
     * Called when a queued activity returns. The finished intent at index 0 is dropped, and the
     * next one, if any, becomes the head and is started with request code 1099.
     */
    private void startNextPendingIntent()
    {
        if (pendingIntents.isEmpty())
            return;
        pendingIntents.remove(0);
        if (pendingIntents.isEmpty())
            return;
        Intent intent = (Intent) pendingIntents.get(0);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1099);
        }
    }

    /**
     * Click handler for the OK button of the license alert; the button already closes the alert,
     * so nothing else is needed.
     */
    private static void onDialogDismissed(DialogInterface dialog, int id) {
    }

    /**
     * An intent that no activity handles is dropped. Otherwise it is started only when the queue is
     * empty, but it is always appended. This keeps the running one at index 0 until
     * onActivityResult reports back with request code 1099.
     */
    private void startOrQueueActivity(Intent intent)
    {
        if (intent.resolveActivity(getPackageManager()) == null)
            return;
        if (pendingIntents.isEmpty())
            startActivityForResult(intent, 1099);
        pendingIntents.add(intent);
    }

    /**
     * On Android Q or older, no request is made and background location is marked allowed. Later
     * versions request ACCESS_BACKGROUND_LOCATION, unless another request is outstanding.
     */
    private void requestBackgroundLocationPermission()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            backgroundLocationAllowed = true;
            return;
        }
        if (permissionRequestPending)
            return;
        permissionRequestPending = true;
        AppUtils.requestPermissions(
                new String[]{
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                },
                this,
                new AppUtils.PermissionListener() {
                    @Override
                    public void onGranted() {
                        backgroundLocationAllowed = true;
                        permissionRequestPending = false;
                    }

                    @Override
                    public void onDenied(String permission, boolean askAgain) {
                        // A denial switches the background navigation preference off and reloads
                        // the settings screen so it shows the change. The explanation dialog
                        // appears only when askAgain is true.
                        permissionRequestPending = false;
                        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this).edit();
                        editor.putBoolean("background_navigation_preference", false);
                        editor.commit();
                        locationSettings.reloadPreferences();
                        if (askAgain) {
                            String message = getString(R.string.background_location_permission_denied);
                            AppUtils.showDialog(MapViewActivity.this,
                                    getString(R.string.permission_needed),
                                    message,
                                    getString(android.R.string.ok),
                                    null,
                                    null);
                        }
                    }
                });
    }

    /**
     * Requests fine and coarse location together, with at most one request outstanding at a time
     * through permissionRequestPending.
     */
    private void requestLocationPermission() {
        if (permissionRequestPending)
            return;
        permissionRequestPending = true;
        String[] permissions = new String[]
                {
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                };
        AppUtils.requestPermissions(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}
                    : permissions,
            this,
            new AppUtils.PermissionListener() {
                @Override
                public void onGranted() {
                    // On grant, the location service is started or stopped according to the GPS
                    // preference. If background navigation is enabled, the background permission
                    // is requested 100 ms later on the main looper, after this request's flag has
                    // already been cleared.
                    updateLocationService();
                    permissionRequestPending = false;
                    if (SettingsFragment.isBackgroundNavigationEnabled(MapViewActivity.this)) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestBackgroundLocationPermission();
                            }
                        }, 100);
                    }
                }

                @Override
                public void onDenied(String permission, boolean askAgain) {
                    permissionRequestPending = false;
                    // When askAgain is true, checkLocationPermission(true) switches the GPS
                    // preference off and offers the app settings screen.
                    if (askAgain) {
                        checkLocationPermission(true);
                    }
                    else {
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this);
                    }
                }
            });
    }

    /**
     * Android 13 and later need POST_NOTIFICATIONS at runtime; on older versions this only clears
     * the pending flag.
     */
    private void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionPending = false;
            return;
        }

        AppUtils.requestPermissions(
                new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS
                },
                this,
                new AppUtils.PermissionListener() {
                    @Override
                    public void onGranted() {
                        notificationPermissionPending = false;
                    }

                    @Override
                    public void onDenied(String permission, boolean askAgain)
                    {
                        // A denial explains why notifications are used, then clears the flag just
                        // as a grant does, so initMap's location request proceeds either way.
                        AppUtils.showDialog(MapViewActivity.this,
                                getString(R.string.permission_needed),
                                getString(R.string.uses_notifications),
                                getString(android.R.string.ok),
                                null,
                                null
                        );
                        notificationPermissionPending = false;
                    }
                }
        );
    }

    // recenters the map to own location after 10 seconds, if enabled
    private void scheduleAutoCenter(Boolean enabled)
    {
        // Each call cancels the previous countdown, so the 10 s restart from the latest
        // interaction. Example: a pan at t = 0 and a zoom at t = 4 s give one recentering, at t =
        // 14 s. With enabled false, the call only cancels.
        if (pendingCenterTask != null) {
            uiHandler.removeCallbacks(pendingCenterTask);
            pendingCenterTask = null;
        }
        if (!enabled)
            return;
        pendingCenterTask = new Runnable() {
            @Override
            public void run() {
                setFollowMyLocation(true);
            }
        };
        uiHandler.postDelayed(pendingCenterTask, 10000);
    }

    /**
     * Keeps the screen on while the battery is charging or full, or when the keep_screen_on
     * preference is set; otherwise it clears the flag.
     */
    void updateKeepScreenOn()
    {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery broadcast without listening. A missing status reads as -1 and counts as not
        // charging.
        int status = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        TrackerLog.info(logTag, "Charge state " + status);

        if (status != BatteryManager.BATTERY_STATUS_CHARGING &&
                status != BatteryManager.BATTERY_STATUS_FULL &&
                !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on_preference", false))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Rebuilds the tile overlay for the map_source preference, adds or removes the property
     * boundary overlay, and applies dark mode; for preset sources it also sets zoom limits and
     * attribution. It needs googleMap and is called from setupMap and on preference changes.
     */
    void updateMapSource() {
        String newMapSource = PreferenceManager
                .getDefaultSharedPreferences(this).getString(
                        "map_source_preference", null);

        if (this.mapLayer != null)
            this.mapLayer.remove();
        TrackerLog.info(logTag, "Map source is " + newMapSource);
        // The provider is built from the preference id, which is null while the preference is
        // unset; a null provider leaves no custom layer.
        TileProvider mapTileProvider = MapTileProvider.createFromSourceId(this, googleMap, newMapSource);
        this.mapSourceRef = new WeakReference<>((MapTileProvider) mapTileProvider);
        if (this.mapLayer != null)
            this.mapLayer.remove();
        // With a custom tile layer, the base map type is set to NONE so only the tiles show.
        // Without one, mapLayer is null and the map type stays as it was; setupMap sets NONE
        // before the first call.
        if (mapTileProvider != null) {
            mapLayer = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mapTileProvider));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
        else
        {
            mapLayer = null;
        }

        Boolean showBoundaryInfo = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "show_property_boundaries_preference", true);

        // Added only when no boundary layer exists yet, so repeated calls never stack layers; it
        // also requires an active pro subscription and the preference. Z index 1 places it above
        // the map layer, which keeps the default of 0.
        if (boundaryLayer == null && PurchaseManager.getInstance().hasActivePro() && showBoundaryInfo) {
            TileProvider boundaryProvider = MapTileProvider.create(this, PresetTileSource.getBorders());
            boundaryLayer = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(boundaryProvider));
            boundaryLayer.setZIndex(1.0f);
        }
        // Turning the preference off removes the layer and clears the field, so a later call can
        // add it again.
        if (!showBoundaryInfo && boundaryLayer != null) {
            boundaryLayer.remove();
            boundaryLayer = null;
        }

        // Below Android Q the app sets its night mode explicitly from the preference; from Q on,
        // the current configuration is used as it is.
        Boolean bDarkMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode_preference", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (bDarkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        updateNightMode(nightModeFlags);

        TrackerLog.info(logTag, "Center " + googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter().describeContents());

        // Only preset sources carry attribution and zoom limits; for other ids, the previous
        // attribution and limits stay in force.
        TileSourceInfo preset = PresetTileSource.getPreset(newMapSource);

        if (preset != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("name", newMapSource);
            analytics.logEvent("tilesource", bundle);
            setAttribution(preset.attribution);
            googleMap.setMinZoomPreference(preset.minZoom);
            googleMap.setMaxZoomPreference(preset.maxZoom);
        }

        // Remembered so onSharedPreferenceChanged can skip the rebuild when the source did not
        // change.
        mapSourceName = newMapSource;
    }

    /**
     * Points the trail overlay at the item and stores the item as selected, which initMap uses to
     * resume navigation after a restart; item must not be null.
     */
    public void startNavigatingTo(MapItem item)
    {
        trailOverlay.setDestination(item.getLocation());
        appState.selectedItem = item;
        updateDestinationInfo();
    }

    /**
     * Does nothing until the map is ready. With a custom tile provider, dark mode inverts its
     * tiles; otherwise a raw-resource map style is loaded, or the style is cleared for light mode.
     * Below Android Q, the crosshair and the add button are tinted black on light maps and white
     * on dark ones.
     */
    void updateNightMode(int nightModeFlags)
    {
        Boolean bDarkMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode_preference", false);
        if (googleMap == null)
            return;
        if (!bDarkMode) {
            if (mapSourceRef.get() != null)
                ((MapTileProvider) mapSourceRef.get()).setInverted(bDarkMode);
            else
                googleMap.setMapStyle(null);

            // From Android Q on, the icons keep their own colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return;
            Drawable drawable = ((ImageView) findViewById(R.id.center_crosshair)).getDrawable();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            ((ImageButton) findViewById(R.id.button_add)).getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
        } else {
            if (mapSourceRef.get() != null)
                ((MapTileProvider) mapSourceRef.get()).setInverted(bDarkMode);
            else
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dark_mode_style));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return;
            Drawable drawable = ((ImageView) findViewById(R.id.center_crosshair)).getDrawable();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            ((ImageButton) findViewById(R.id.button_add)).getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Slides the tools toolbar horizontally over 500 ms with a bounce. The target x is measured
     * from the right edge of the content view: closed leaves only the toggle visible, half open
     * adds one button, and open shows the whole toolbar. Example: with width 1080, toggle 100 and
     * button 120, closed gives x = 980, half open x = 860, and open x = 1080 minus the toolbar
     * width.
     */
    void setToolsToolbarState(MapSettings.ToolsToolbarState state) {
        ObjectAnimator animator = null;
        View layout = findViewById(R.id.toolbar_tools_with_toggle);
        View toggle = findViewById(R.id.button_toggle_tools_tb);
        final int buttonWidth = findViewById(R.id.button_tracker_menu).getWidth();
        final int toolbarWidth = layout.getWidth();
        final int toggleWidth = toggle.getWidth();
        final int parentWidth = findViewById(android.R.id.content).getWidth();

        if (state == MapSettings.ToolsToolbarState.TTB_CLOSED) {
            animator = ObjectAnimator.ofFloat(layout, "x", new float[]{parentWidth - toggleWidth});
        } else if (state == MapSettings.ToolsToolbarState.TTB_OPEN) {
            animator = ObjectAnimator.ofFloat(layout, "x", new float[]{parentWidth - toolbarWidth});
        } else if (state == MapSettings.ToolsToolbarState.TTB_HALF_OPEN) {
            animator = ObjectAnimator.ofFloat(layout, "x", new float[]{parentWidth - toggleWidth - buttonWidth});
        }

        // The ordinal is stored before any animation starts, so the tag holds the requested state
        // even when no animation runs; doStop and the toggle read it back.
        toggle.setTag(new Integer(state.ordinal()));

        if (animator == null)
            return;

        animator.setDuration(500);
        animator.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));
        animator.start();
    }

    /**
     * Wires the three toggle buttons. Each reads its current state from its tag and moves to the
     * next state; a click before the panel has been positioned (null tag) is ignored.
     */
    void setupToolbarToggles()
    {
        ImageButton toggleTools = (ImageButton) findViewById(R.id.button_toggle_tools_tb);
        toggleTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null)
                {
                    MapSettings.ToolsToolbarState state = MapSettings.ToolsToolbarState.values()[((Integer) view.getTag()).intValue()];
                    // cycleToolsToolbar advances from closed to half open, then to open, then back
                    // to closed.
                    cycleToolsToolbar(state);
                }
            }
        });

        ImageButton toggleMap = (ImageButton) findViewById(R.id.button_toggle_map_tb);

        toggleMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (view.getTag() != null)
                {
                    boolean show = (Boolean) view.getTag();
                    setMapToolbarOpen(!show);
                }
            }
        });

        ImageButton toggle = (ImageButton) findViewById(R.id.button_toggle_compass);

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (view.getTag() != null)
                {
                    boolean state = (Boolean) view.getTag();
                    setCompassOpen(!state);
                }
            }
        });
    }

    public void setupMapButtons()
    {
        ((ImageButton) findViewById(R.id.button_mylocation)).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Toggles following of the own position; turning it on also ends tracker
                        // following and centers on the last position.
                        setFollowMyLocation(!appState.autoUpdate);
                    }
                });

        ImageButton zoomInButton = (ImageButton) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // animateCamera returns before the zoom finishes, so the label set next
                        // still shows the old level; onMapMoved updates it again when the camera
                        // goes idle.
                        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                        updateZoomLevelView();
                        Boolean centerByGpsLocation = PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this).getBoolean("center_map_automatically_preference", false);
                        // Manual zooming restarts the auto-center countdown when that preference
                        // is on.
                        scheduleAutoCenter(centerByGpsLocation);
                    }
                }
        );
        ImageButton zoomOutButton = (ImageButton) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                        updateZoomLevelView();
                        Boolean centerByGpsLocation = PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this).getBoolean("center_map_automatically_preference", false);
                        scheduleAutoCenter(centerByGpsLocation);
                    }
                }
        );
    }

    /**
     * Shows the current tracker's name and wires two buttons. The menu button opens the current
     * tracker's own dialog, and the selector lists every tracker from the database in a drop-down.
     */
    void setupTrackerSelector()
    {
        final Button selectTrackerButton = (Button) findViewById(R.id.buttonSelectTracker);
        MapItem item = app.getSession().getGpsTracker();
        if (item != null)
            selectTrackerButton.setText(item.getName());

        ImageButton trackerMenuButton = (ImageButton) findViewById(R.id.button_tracker_menu);

        trackerMenuButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    MapItem item = app.getSession().getGpsTracker();
                    if (item == null)
                        return;
                    // Does nothing when no tracker is selected.
                    item.attachWithCallback(MapViewActivity.this, null);
                }
            }
        );

        selectTrackerButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List items = MapDatabase.peekInstance().getObjects(MapDatabase.ObjectType.GpsTracker, 0);
                    // With no trackers, the menu is not shown.
                    if (items.size() == 0)
                        return;

                    List menuItems = new ArrayList<PowerMenuItem>();
                    for (MapItem item : (List<MapItem>) items)
                    {
                        PowerMenuItem menuItem = new PowerMenuItem(item.getName());
                        // The tracker is kept in the menu item's tag so the click handler can get
                        // it back without another lookup.
                        menuItem.tag = item;
                        menuItems.add(menuItem);
                    }

                    com.skydoves.powermenu.AbstractPowerMenu menu = new PowerMenu.Builder(MapViewActivity.this)
                            .setHeaderView(R.layout.menu_trackers_header_row)
                            .addItemList(menuItems)
                            .setMenuRadius(10.0f).setMenuShadow(10.0f)
                            .setAutoDismiss(true)
                            .build();
                    menu.setOnMenuItemClickListener(new com.skydoves.powermenu.OnMenuItemClickListener<PowerMenuItem>() {
                        @Override
                        public void onItemClick(int position, PowerMenuItem item) {
                            TrackerItem tracker = (TrackerItem) item.tag;
                            // Making a tracker current also updates the button label and the info
                            // row at once.
                            app.getSession().setCurrentTracker(tracker);
                            selectTrackerButton.setText(tracker.getName());
                            updateTrackerInfo(tracker);
                        }
                    });

                    menu.showAsDropDown(mapView);
                }
            }
        );
    }

    /**
     * Creates an unnamed waypoint at the center of the visible region and opens its dialog; the
     * waypoint is not stored here. Both follow modes end first so the map stays on the chosen
     * spot. Always returns true.
     */
    public boolean addMarkerAtCenter()
    {
        LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        GeoPoint loc = new GeoPoint(geoPoint.latitude, geoPoint.longitude);
        setFollowMyLocation(false);
        setFollowTracker(false);
        final Waypoint waypoint = new Waypoint("", loc);
        waypoint.prepareNavigation();
        mapView.invalidate();
        waypoint.attachWithCallback(mapView.getContext(), new MapItem.Callback() {
            @Override
            public void onDone() {
                // After the dialog, the waypoint's own drawing is removed and the session viewport
                // refreshed, as addMarker does after saving, so what stays on screen comes from
                // the session.
                waypoint.resetState();
                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                CoordBounds newBounds = new CoordBounds(bounds);
                app.getSession().updateViewport(newBounds, (int) googleMap.getCameraPosition().zoom);
            }
        });
        return true;
    }

    /**
     * The accessory container hides on the map tab and shows otherwise; when it shows, the bottom
     * navigator appears immediately.
     */
    public void setAccessoryViewVisible(boolean bVisible)
    {
        if (findViewById(R.id.fragment_asseccory_view) == null) {
            TrackerLog.debug(logTag, "Can't find fragement id");
            return;
        }
        findViewById(R.id.fragment_asseccory_view).setVisibility(bVisible ? View.VISIBLE : View.GONE);
        if (bVisible) {
            showBottomNavigator();
        }
    }

    /**
     * Adds the GPS status fragment only if none with the same tag exists, so recreation reuses the
     * one the fragment manager restored. The commit is asynchronous, so the fragment may not be
     * attached yet when the field is set. The container's visibility follows
     * show_gps_status_preference, and the receiver forwards status only while it is visible.
     */
    public void setupGpsStatusFragment()
    {
        if (findViewById(R.id.fragment_gps_status) == null)
        {
            TrackerLog.debug(logTag, "Can't find fragement id");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        GpsStatusFragment frag = (GpsStatusFragment) fm.findFragmentByTag("GpsStatusFragment");

        if (frag == null) {
            frag = new GpsStatusFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.fragment_gps_status, frag, "GpsStatusFragment");
            fragmentTransaction.commit();
        }

        gpsStatusFragment = frag;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pref.getBoolean("show_gps_status_preference", false))
            findViewById(R.id.fragment_gps_status).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.fragment_gps_status).setVisibility(View.GONE);
    }

    /**
     * Offers actions for the map center: add a marker, start a route or measurement, share the own
     * location, and load map tiles. Always returns true.
     */
    public boolean showLongTapMenu()
    {
        View layout = getLayoutInflater().inflate(R.layout.mapview_longtap_menu,
                (ViewGroup) getCurrentFocus(), false);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(layout);

        final AlertDialog dialog = dialogBuilder.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        Button addMarkerButton = (Button) layout.findViewById(R.id.add_marker);
        Button loadTilesButton = (Button) layout.findViewById(R.id.load_map_tiles);
        // While a tile download runs, the button cancels it. When the base map type is not NONE
        // there is no custom tile layer, and the button is hidden.
        if (TileDownloaderService.isRunning())
            loadTilesButton.setText(getString(R.string.cancel_map_tile_loading));
        else if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NONE)
            loadTilesButton.setVisibility(View.INVISIBLE);
        Button shareLocationButton = (Button) layout.findViewById(R.id.share_location);
        shareLocationButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses ownTracker, which setupMap assigns once the map is ready.
                    ownTracker.shareLocation(MapViewActivity.this);
                }
            });
        Button addRouteButton = (Button) layout.findViewById(R.id.add_route_or_measure);

        addMarkerButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMarkerAtCenter();
                    dialog.dismiss();
                }
            });

        addRouteButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while a route is being edited; the dialog then stays open.
                    if (appState.activeRoute != null)
                        return;
                    startNewRoute();
                    dialog.dismiss();
                }
            });

        loadTilesButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The checks run in this order: cancel a running download; require the
                    // tile_downloader entitlement, otherwise start the purchase; refuse during
                    // route editing; require a network; then confirm before selecting the area.
                    if (TileDownloaderService.isRunning()) {
                        TileDownloaderService.cancel();
                        return;
                    }
                    if (!PurchaseManager.getInstance().hasEntitlement("tile_downloader")) {
                        PurchaseManager.getInstance().purchaseProFeature(MapViewActivity.this);
                        return;
                    }
                    if (appState.activeRoute != null)
                        return;
                    if (!NetworkUtil.isNetworkAvailable(MapViewActivity.this)) {
                        Toast.makeText(MapViewActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppUtils.showDialog(MapViewActivity.this,
                            getString(R.string.func_download_tiles),
                            getString(R.string.func_download_tiles_intro),
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel),
                            new AppUtils.DialogListener() {
                                @Override
                                public void onPositive() {
                                    startTileAreaSelection();
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                }
            });

        return true;
    }

    /**
     * Shows the bottom navigator and schedules its hide, replacing any earlier hide. hideSoon
     * gives a 10 ms delay, used by selectTab(0); otherwise the delay is 5 s.
     */
    public void peekBottomNavigator(boolean hideSoon)
    {
        setBottomNavigatorVisible(true);
        // keep open until touched again or after 5 secs.
        if (pendingDelayedTask != null)
            uiHandler.removeCallbacks(pendingDelayedTask);
        pendingDelayedTask = new WeakActivityRunnable(MapViewActivity.this)
        {
            @Override
            public void runWithActivity(MapViewActivity activity)
            {
                setBottomNavigatorVisible(false);
            }
        };
        int delay = hideSoon ? 10 : 5000;

        uiHandler.postDelayed(pendingDelayedTask, delay);
    }

    /**
     * Offers stop and save for the active route. Stop discards the drawn route. Save stores the
     * route only if it has two or more points, then closes the editor and refreshes the session
     * viewport as addMarker does.
     */
    public void showRouteEditMenu()
    {
        View layout = getLayoutInflater().inflate(R.layout.route_edit_popup_menu,
                (ViewGroup) getCurrentFocus(), false);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(layout);

        final AlertDialog dialog = dialogBuilder.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        Button saveButton = (Button) layout.findViewById(R.id.save);
        Button stopEditingRoute = (Button) layout.findViewById(R.id.stop_editing);

        stopEditingRoute.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Route route = appState.activeRoute;
                    if (route != null)
                    {
                        route.resetState();
                    }
                    appState.activeRoute = null;
                    dialog.dismiss();

                    showTrackerToolbar();
                    updateDestinationInfo();
                }
            }
        );

        saveButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    appState.activeRoute.setEditing(false);
                    // A one-point route is dropped without saving, and the database call is
                    // skipped when no database instance exists.
                    if (appState.activeRoute.getLocations().size() > 1) {
                        MapDatabase db = MapDatabase.peekInstance();
                        if (db != null)
                            db.saveRoute(appState.activeRoute);
                    }

                    appState.activeRoute.resetState();
                    appState.activeRoute = null;
                    updateDestinationInfo();
                    dialog.dismiss();
                    showTrackerToolbar();
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    CoordBounds newBounds = new CoordBounds(bounds);
                    app.getSession().updateViewport(newBounds, (int) googleMap.getCameraPosition().zoom);
                }
            }
        );
    }

    /**
     * Switches the tools toolbar into edit mode for either a route or a tile area: the left button
     * becomes undo, the menu button becomes stop, and the add button appears. Tag 2 on the left
     * button keeps updateTrackerInfo from turning it back into the tracker arrow, which needs tag
     * 1.
     */
    public void showEditToolbar()
    {
        View toolbar = findViewById(R.id.toolbar_tools);
        RotatingButton leftHiButton = (RotatingButton) findViewById(R.id.button_left_hi);
        leftHiButton.setBackgroundResource(R.drawable.ic_cancel);
        leftHiButton.setRotation(0);
        leftHiButton.setTag(Integer.valueOf(2));
        leftHiButton.setVisibility(View.VISIBLE);

        leftHiButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // In area selection, undo clears both corners and keeps the selection
                        // open.
                        if (appState.activeLayer != null)
                        {
                            appState.activeLayer.setCorner2(null);
                            appState.activeLayer.setCorner1(null);
                            return;
                        }

                        if (appState.activeRoute == null)
                            return;
                        // The route's last point follows the map center (see updateCenterInfo), so
                        // undo recenters on the point before it and drops the last one. Example:
                        // [A, B, C] recenters on B and leaves [A, B]; [A, B] recenters on A, and
                        // the lone A that remains is removed too, leaving the route empty.
                        if (appState.activeRoute.getLocations().size() > 1) {
                            Location p = (Location) appState.activeRoute.getLocations().get(appState.activeRoute.getLocations().size() - 2);
                            centerTo(new GeoPoint(p), true);
                        }
                        appState.activeRoute.removeLastLocation();
                        if (appState.activeRoute.getLocations().size() == 1)
                            appState.activeRoute.removeLastLocation();
                    }
                });

        ImageButton toggleButton = (ImageButton) findViewById(R.id.button_tracker_menu);
        toggleButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // In area selection, the stop button finishes the selection; otherwise it
                        // opens the route menu.
                        if (appState.activeLayer != null)
                        {
                            finishTileAreaSelection();
                            return;
                        }
                        showRouteEditMenu();
                    }
                });
        toggleButton.setImageResource(R.drawable.ic_stop);
        toolbar.setVisibility(View.VISIBLE);
        ImageButton addButton = (ImageButton) findViewById(R.id.button_add);
        addButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The first press fixes corner 1 at the map center; corner 2 then follows
                        // the center in onMapMoved, and later presses do nothing.
                        if (appState.activeLayer != null) {
                            LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                            if (appState.activeLayer.getCorner1() == null)
                                appState.activeLayer.setCorner1(geoPoint);
                            return;
                        }
                        if (appState.activeRoute == null)
                            return;
                        Location loc = new Location("mapview");
                        LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                        loc.setLatitude(geoPoint.latitude);
                        loc.setLongitude(geoPoint.longitude);
                        loc.setTime(System.currentTimeMillis());
                        // When the route reports no location yet, prepareNavigation runs before
                        // the point is added.
                        if (appState.activeRoute.getLocation() == null) {
                            appState.activeRoute.prepareNavigation();
                        }
                        appState.activeRoute.addLocation(loc);
                    }
                });
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the normal tools toolbar: the add button is hidden, the left button returns to
     * tracker-arrow mode (tag 1) and toggles tracker following, the menu icon comes back, and the
     * tracker row is refreshed.
     */
    public void showTrackerToolbar()
    {
        View toolbar = findViewById(R.id.toolbar_tools);
        ImageButton addButton = (ImageButton) findViewById(R.id.button_add);
        addButton.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        RotatingButton leftHiButton = (RotatingButton) findViewById(R.id.button_left_hi);

        leftHiButton.setBackgroundResource(R.drawable.ic_up_arrow_disabled);
        leftHiButton.setTag(Integer.valueOf(1));

        ImageButton toggleButton = (ImageButton) findViewById(R.id.button_tracker_menu);
        toggleButton.setImageResource(R.drawable.ic_menu);

        // getGpsTracker may return null here; updateTrackerInfo then clears the row, unless a
        // route is being edited.
        updateTrackerInfo(app.getSession().getGpsTracker());

        leftHiButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        setFollowTracker(!appState.autoCenter);
                    }
                });
    }

    /**
     * Shows the camera zoom truncated to an int, so 12.7 shows "12".
     */
    void updateZoomLevelView()
    {
        TextView zoomLevelView = (TextView) findViewById(R.id.zoom_level);
        zoomLevelView.setText(Integer.toString((int) googleMap.getCameraPosition().zoom));
    }

    /**
     * Builds the two filters and registers actionReceiver under both; the two unregister calls in
     * onDestroy must balance these registrations.
     */
    void registerReceivers() {
        actionFilter = new IntentFilter();
        actionFilter.addAction("NAVIGATE_TO");
        actionFilter.addAction("CENTER_TO");
        actionFilter.addAction("SHOW_FIND_PLACE_VIEW");
        actionFilter.addAction("STOP_NAVIGATING");
        actionFilter.addAction("STOP_TRACKING");
        actionFilter.addAction("START_TRACKING");
        actionFilter.addAction("ADD_ROUTE");
        actionFilter.addAction("STOP_EDIT_ROUTE");
        actionFilter.addAction("MAP_LOADING");
        actionFilter.addAction("ADD_MARKER");
        actionFilter.addAction("TILE_CACHE_SIZE");
        actionFilter.addAction("DB_INSTALL_RESULT");
        actionFilter.addAction("DB_INSTALL_PROGRESS");
        actionFilter.addAction("FILE_MOVE_RESULT");
        actionFilter.addAction("FILE_MOVE_PROGRESS");
        actionFilter.addAction("LOCATION_SERVICE_PARCEL");
        actionFilter.addAction("LOCATION_SERVICE_TRACKER_PARCEL");
        actionFilter.addAction("LOCATION_SERVICE_BAD_PARCEL");
        actionFilter.addAction("LOCATION_SERVICE_GPS_STATUS");
        actionFilter.addAction("LOCATION_SERVICE_GPS_ERROR");
        actionFilter.addAction("START_PURCHASE");
        actionFilter.addAction("SEND_SMS_TO_TRACKER");
        actionFilter.addAction("LOCATION_NOTICE_SHOWN");
        actionFilter.addAction("BG_LOCATION_NOTICE_SHOWN");
        actionFilter.addAction("DID_UPDATE_LOCATION");
        actionFilter.addAction("TRACKER_LOCATION_UPDATE");

        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);

        powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Power events are system broadcasts, so they need the context registration rather than
        // the local manager.
        registerReceiver(actionReceiver, powerFilter);
    }

    /**
     * Starts choosing a download area: a rectangle overlay becomes the active layer, which puts
     * the edit toolbar into area mode, half open.
     */
    void startTileAreaSelection() {
        appState.activeLayer = new RectangleOverlay(googleMap);
        showEditToolbar();
        setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_HALF_OPEN);
    }

    /**
     * Creates a visible waypoint, centers on it, and stores it when the database is available. The
     * returned waypoint is the in-memory one, even when nothing was stored.
     */
    Waypoint addMarker(String name, GeoPoint loc)
    {
        Waypoint waypoint = new Waypoint(name, loc);
        waypoint.setVisible(true);
        waypoint.prepareNavigation();
        centerTo(loc);
        mapView.invalidate();
        MapDatabase db = MapDatabase.peekInstance();
        if (db != null) {
            db.saveMarker(waypoint, 0);
            // The session draws the stored marker with the visible area, so the drawn copy goes.
            waypoint.resetState();
            app.getSession().updateViewport(new CoordBounds(googleMap.getProjection().getVisibleRegion().latLngBounds), (int) googleMap.getCameraPosition().zoom);
        }
        return waypoint;
    }

    /**
     * Ends area selection, and does nothing unless the base map type is NONE. With both corners
     * set, it opens the download dialog for that rectangle with the current zoom as the maximum;
     * with fewer corners, the selection is dropped.
     */
    void finishTileAreaSelection()
    {
        if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NONE)
            return;
        showTrackerToolbar();
        setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_CLOSED);
        if (appState.activeLayer == null)
            return;
        if (appState.activeLayer.getCorner1() != null && appState.activeLayer.getCorner2() != null)
        {
            TileDownloadDialog dialog = new TileDownloadDialog();
            dialog.setAreaStart(appState.activeLayer.getCorner1());
            dialog.setAreaEnd(appState.activeLayer.getCorner2());
            dialog.setMaxZoom((int) googleMap.getCameraPosition().zoom);
            dialog.show(this);
            // The count is only logged.
            int tileCount = TileDownloaderService.countTiles(2, (int) googleMap.getCameraPosition().zoom, appState.activeLayer.getCorner1(), appState.activeLayer.getCorner2());
            TrackerLog.info(logTag, "tiles to load " + tileCount);
            appState.activeLayer.clear();
            appState.activeLayer = null;
            analytics.logEvent("download_map_tiles", null);
            return;
        }
        appState.activeLayer = null;
    }

    // shows the toolbars once closed and once opened on the first start
    void runStartupAnimation()
    {
        // Toggle listeners are wired on every call, before deciding whether to animate.
        setupToolbarToggles();
        if (startupScheduled) {
            restoreToolbars();
            return;
        }
        startupScheduled = true;
        // Three posts 1 s apart: all toolbars close at 1 s, open at 2 s, and return to the saved
        // states at 3 s.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                setToolbarsOpen(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        setToolbarsOpen(true);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                restoreToolbars();
                            }
                        }, 1000);
                    }
                }, 1000);
            }
        }, 1000);
    }

    /**
     * Clears the destination and the drawn line, then restarts the line at the last known
     * position.
     */
    public void stopNavigating() {
        appState.selectedItem = null;
        trailOverlay.setDestination(null);
        trailOverlay.clear();
        trailOverlay.setOrigin(appState.position);
        updateDestinationInfo();
    }

    /**
     * Moves the map toolbar, tools toolbar and compass together; for the tools toolbar, open means
     * fully open.
     */
    void setToolbarsOpen(boolean open)
    {
        setMapToolbarOpen(open);
        if (open)
            setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_OPEN);
        else
            setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_CLOSED);
        setCompassOpen(open);
    }

    /**
     * Prepares the map once the GoogleMap arrives. It hides the base map, loads the tile overlays,
     * installs tap handlers, and places the camera at the saved center at zoom 12; initMap applies
     * the saved zoom later. It then prepares the own tracker and the stored trackers, and creates
     * trailOverlay.
     */
    void setupMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        updateMapSource();

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map shows the bottom navigator for 5 s.
                peekBottomNavigator(false);
            }
        });

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Long presses are ignored while a route is being edited.
                if (appState.activeRoute == null) {
                    showLongTapMenu();
                }
            }
        });

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(appState.mapCenter.getLatitude(), appState.mapCenter.getLongitude())));

        googleMap.moveCamera(CameraUpdateFactory.zoomTo(12.0f));

        // Each tracker is reset first, and only visible stored trackers are prepared again; the
        // own tracker is always prepared.
        ownTracker = app.getSession().getDefaultTracker();
        ownTracker.resetState();
        ownTracker.prepareNavigation();

        List trackers = MapDatabase.peekInstance().getObjects(MapDatabase.ObjectType.GpsTracker, 0);

        // getObjects may return null here, in which case no stored trackers are prepared.
        if (trackers != null)
            for (MapItem mapItem : (List<MapItem>) trackers)
            {
                TrackerItem item = (TrackerItem) mapItem;
                item.resetState();
                if (item.isVisible())
                    item.prepareNavigation();
            }

        trailOverlay = new MapLineOverlay(googleMap, Color.BLUE);

        mapView.invalidate();
    }

    /**
     * Slides the compass panel: open shows the whole panel at the right edge, closed shows only
     * its toggle. The previous state comes from the toggle tag. If the panel is already in the
     * requested state, it is snapped there without animation, which also follows width changes. A
     * null tag, as on the first call, always animates.
     */
    void setCompassOpen(boolean open)
    {
        ObjectAnimator animator;
        View layout = findViewById(R.id.compass_with_toggle);
        View toggle = findViewById(R.id.button_toggle_compass);
        int parentWidth = findViewById(android.R.id.content).getWidth();
        int compassWidth = layout.getWidth();
        Boolean wasOpen = (Boolean) toggle.getTag();
        if (!open)
        {
            if (wasOpen != null && !wasOpen) {
                layout.setX(parentWidth - toggle.getWidth());
                return;
            }
            animator = ObjectAnimator.ofFloat(layout, "x", new float[] { parentWidth - toggle.getWidth() });
        }
        else
        {
            if (wasOpen != null && wasOpen) {
                layout.setX(parentWidth - compassWidth);
                return;
            }
            animator = ObjectAnimator.ofFloat(layout, "x", new float[] { (float) (parentWidth - compassWidth) });
        }

        // Reached only when an animation was built; the snapping paths return earlier, when the
        // tag already holds the requested value.
        toggle.setTag(new Boolean(open));

        if (animator == null)
            return;

        animator.setDuration(500);
        animator.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));

        animator.start();
    }

    /**
     * Slides the map toolbar in from the left edge: open puts it at x = 0, closed at minus the
     * toolbar width so only its toggle remains. It animates only from exactly 0 or from a negative
     * x, and the tag records the requested state either way.
     */
    void setMapToolbarOpen(boolean open)
    {
        ObjectAnimator animator = null;
        View layout = findViewById(R.id.toolbar_map_with_toggle);
        View toggle = findViewById(R.id.button_toggle_map_tb);
        if (!open)
        {
            if ((int) layout.getX() == 0)
                animator = ObjectAnimator.ofFloat(layout, "x", new float[] { -findViewById(R.id.toolbar_map).getWidth() });
        }
        else
        {
            if ((int) layout.getX() < 0)
                animator = ObjectAnimator.ofFloat(layout, "x", new float[] { 0f });
        }

        toggle.setTag(new Boolean(open));

        if (animator == null)
            return;

        animator.setDuration(500);
        animator.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));

        animator.start();
    }

    /**
     * Unknown states leave the toolbar unchanged.
     */
    void cycleToolsToolbar(MapSettings.ToolsToolbarState state)
    {
        switch (state) {
            case TTB_CLOSED:
                setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_HALF_OPEN);
                break;
            case TTB_HALF_OPEN:
                setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_OPEN);
                break;
            case TTB_OPEN:
                setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_CLOSED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        selectTab(position);
    }

    /**
     * Creates a visible route in edit mode and switches the tools toolbar to edit mode; points are
     * then added with the add button.
     */
    void startNewRoute() {
        appState.activeRoute = new Route(getString(R.string.new_route));
        appState.activeRoute.setEditing(true);
        appState.activeRoute.setVisible(true);
        showEditToolbar();
        setToolsToolbarState(MapSettings.ToolsToolbarState.TTB_HALF_OPEN);
    }

    /**
     * When GPS is enabled but neither location permission is granted, the GPS preference is
     * switched off; with askAgain, a dialog also offers the app settings screen or closes the
     * activity. Otherwise, the location service is started or stopped to match the preference.
     */
    public void checkLocationPermission(boolean askAgain) {
        if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_gps_preference", true))
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // The commit notifies onSharedPreferenceChanged. Once the map is ready, that calls
            // this method again, which now finds the preference off and only calls
            // updateLocationService.
            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("enable_gps_preference", false);
            editor.commit();
            locationSettings.reloadPreferences();
            if (askAgain)
            {
                String message = getString(R.string.location_permission_denied);
                AppUtils.showDialog(this,
                        getString(R.string.permission_needed),
                        message,
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel),
                        new AppUtils.DialogListener() {
                            @Override
                            public void onPositive() {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }

                            @Override
                            public void onNegative() {
                                // Cancel closes the activity.
                                finish();
                            }
                        }
                );
            }
            return;
        }
        updateLocationService();
    }

    /**
     * Final teardown from onDestroy: saves the center and zoom again when the map exists, persists
     * settings, and clears everything the session holds.
     */
    void doDestroy()
    {
        if (googleMap != null) {
            LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            appState.mapCenter.setLatitudeE6((int) (geoPoint.latitude * 1E6));
            appState.mapCenter.setLongitudeE6((int) (geoPoint.longitude * 1E6));
            appState.zoomLevel = (int) googleMap.getCameraPosition().zoom;
        }
        app.getSession().saveSettings();
        app.getSession().clearAll();
        if (ownTracker != null)
            ownTracker = null;
    }

    void updateTrackerInfo(TrackerItem item)
    {
        // The info row is left alone while a route is being edited, because the toolbar is then in
        // edit mode.
        if (appState.activeRoute != null)
            return;

        if (app.getSession().getGpsTracker() == null)
        {
            clearTrackerInfo();
            return;
        }

        // Only the currently selected tracker updates the row; updates for other trackers are
        // ignored.
        if (app.getSession().getGpsTracker().getIndex() != item.getIndex())
           return;

        // Needs both the own location and the tracker's. The heading is the bearing from the own
        // position to the tracker, mapped from -180..180 to 0..359, so -30 becomes 330. Distance
        // is meters divided by 1000, so 1234 m shows "1.234 km"; speed is meters per second times
        // 3.6, so 5 m/s shows "18.0 km/h".
        if (lastLocation != null && item.getLastLocation() != null) {
            // bearing to the tracker
            int heading = ((int) lastLocation.bearingTo(item.getLastLocation()) + 360) % 360;

            ((TextView) findViewById(R.id.tvTrackerDistance)).setText(String.format("%.03f km", lastLocation.distanceTo(item.getLastLocation()) / 1000.0));
            RotatingButton arrow = (RotatingButton) findViewById(R.id.button_left_hi);

            ((TextView) findViewById(R.id.tvTrackerSpeed)).setText(String.format("%.01f km/h", item.getLastLocation().getSpeed() / 1000.0 * 3600.0));
            // The arrow turns only in tracker mode (tag 1); in edit mode the same button is undo.
            if (arrow.getTag() != null && ((Integer) arrow.getTag()).intValue() == 1) {
                arrow.setBackgroundResource(R.drawable.ic_up_arrow);
                arrow.setRotation(heading);
            }
        } else {
            clearTrackerInfo();
        }
        ((TextView) findViewById(R.id.tvTrackerChargeLevel)).setText(String.format("%d %%", item.getChargeLevel()));
    }

    /**
     * Touches reach the map through super in every case. Any move gesture ends both follow modes,
     * so a manual pan is not undone by the next location update; lifting the finger re-enables
     * scroll gestures.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (event.getPointerCount() == 2 && googleMap != null)
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
        } else if (action == MotionEvent.ACTION_UP) {
            if (googleMap != null)
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            setFollowMyLocation(false);
            setFollowTracker(false);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Registers the accelerometer and magnetometer with orientationListener at the normal rate.
     * registerListener returns false for a missing sensor; if either registration fails, both are
     * unregistered and a status message is shown, so the compass gets no headings.
     */
    public void startOrientationSensors()
    {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean accelerometerRegistered = sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        boolean magnetometerRegistered = sensorManager.registerListener(orientationListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        if (!accelerometerRegistered || !magnetometerRegistered)
        {
            TrackerLog.debug(logTag, "Compass sensors not found");
            showStatus("Compass sensors not found");
            sensorManager.unregisterListener(orientationListener);
        }
        CompassView cv = (CompassView) findViewById(R.id.compassView);

        // Reset so the unreliable-accuracy dialog can trigger on the next report.
        lastSensorAccuracy = -1;
    }

    public FragNavController getAccessoryTabs()
    {
        return accessoryTabs;
    }

    /**
     * Part of the first-run chain: after the license is accepted, this dialog appears, and a
     * positive answer opens the location notice.
     */
    public void showMapSourceDialog()
    {
        MapSourceDialog dialog = new MapSourceDialog();
        dialog.setListener(new AppUtils.DialogListener() {
            @Override
            public void onPositive()
            {
                new LocationNoticeDialog().showLocationNotice(MapViewActivity.this);
            }

            @Override
            public void onNegative() {
            }
        });

        dialog.showMapSourceDialog(this);
    }

    /**
     * Runs on every camera idle. It updates the scale bar, sends the visible bounds and zoom to
     * the session, refreshes the center and zoom labels, and during area selection moves corner 2
     * to the map center.
     */
    void onMapMoved()
    {
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        if (lastBounds == null) {
            lastBounds = bounds;
        } else {
            // All four coordinates are compared exactly; an idle event at identical bounds changes
            // nothing.
            if (lastBounds.northeast.latitude == bounds.northeast.latitude && lastBounds.northeast.longitude == bounds.northeast.longitude
                    && lastBounds.southwest.latitude == bounds.southwest.latitude && lastBounds.southwest.longitude == bounds.southwest.longitude)
                return;
            lastBounds = bounds;
        }

        // The scale depends on both the zoom and the latitude.
        scaleView.update(googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().target.latitude);

        CoordBounds newBounds = new CoordBounds(bounds);
        app.getSession().updateViewport(newBounds, (int) googleMap.getCameraPosition().zoom);
        updateCenterInfo();
        updateZoomLevelView();
        if (appState.activeLayer != null && appState.activeLayer.getCorner1() != null) {
            LatLng loc = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            appState.activeLayer.setCorner2(loc);
        }
    }

    // called every time a location update is received in broadcast receiver
    public void onLocationUpdate(Location location)
    {
        if (location == null)
            return;

        // The wake lock acquired in onCreate keeps the screen on until the first non-null location
        // arrives, and is released here (or in onDestroy if none arrives).
        if (wakeLock != null) {
            // Released before the map check, so the screen-dim lock ends at the first real
            // location even while the map is still loading.
            wakeLock.release();
            wakeLock = null;
        }

        if (googleMap == null)
            return;

        if (ownTracker == null)
            return;

        GeoPoint loc = new GeoPoint(location);

        // With own-position following on, the camera moves before the position is stored.
        if (appState.autoUpdate)
            centerTo(loc);

        appState.position = loc;

        ownTracker.onLocationUpdate(location);
        trailOverlay.setOrigin(loc);

        updateDestinationInfo();

        ((TextView) findViewById(R.id.st_my_speed)).setText(String.format("%.01f", location.getSpeed() / 1000.0 * 3600.0) + "km/h ");

        // Tracker centering and the tracker row then use the new own location as their reference.
        centerToTracker();
        updateTrackerInfo(app.getSession().getGpsTracker());
    }

    /**
     * Runs once, when getMapAsync delivers the map. It settles the UI options and gives MapItem
     * the context and map before setupMap prepares the trackers. It then installs the camera and
     * tap listeners, resumes navigation, restores position, zoom and center, and starts the
     * permission chain.
     */
    void initMap(GoogleMap map)
    {
        googleMap = map;
        map.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        MapItem.setAppContext(this);
        MapItem.setMap(googleMap);
        setupMap();

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures restart the auto-center countdown; camera moves made by the
                // app do not.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Boolean centerByGpsLocation = PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this).getBoolean("center_map_automatically_preference", false);
                    scheduleAutoCenter(centerByGpsLocation);
                }
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                onMapMoved();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Taps on markers, polylines and polygons open the MapItem stored in the shape's
                // tag. An untagged marker returns false, so the map's default marker behaviour
                // runs.
                MapItem item = (MapItem) marker.getTag();
                if (item == null) {
                    return false;
                }
                item.attach(MapViewActivity.this);
                return true;
            }
        });

        googleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyLine) {
                MapItem item = (MapItem) polyLine.getTag();
                if (item == null) {
                    return;
                }
                item.attach(MapViewActivity.this);
            }
        });

        googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon mapPolygon) {
                MapItem item = (MapItem) mapPolygon.getTag();
                if (item == null) {
                    return;
                }
                item.attach(MapViewActivity.this);
            }
        });

        List trackers = null;
        MapDatabase database = MapDatabase.peekInstance();
        if (database != null) {
            trackers = database.getObjects(MapDatabase.ObjectType.GpsTracker, 0);
        }

        if (trackers != null)
            for (MapItem item : (List<MapItem>) trackers) {
                TrackerItem t = (TrackerItem) item;
            }

        // try to recall selected item
        if (appState.selectedItem != null) {
            startNavigatingTo(appState.selectedItem);
            updateDestinationInfo();
        }

        Location loc = new Location("configuration");
        // When the own tracker has no location yet, it is seeded from the saved position,
        // converted from microdegrees: 60170000 becomes 60.17.
        if (ownTracker.getLastLocation() == null) {
            GeoPoint position = appState.position;
            if (position != null) {
                loc.setLatitude(position.getLatitudeE6() / 1E06);
                loc.setLongitude(appState.position.getLongitudeE6() / 1E06);
                ownTracker.onLocationUpdate(loc);
            }
        }

        if (ownTracker.getLastLocation() != null && appState.autoUpdate)
            centerTo(new GeoPoint(ownTracker.getLastLocation()));
        // The saved zoom is applied, then the camera moves to the saved center. This last move
        // decides where the map ends up, even when following moved it first.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(appState.zoomLevel));
        updateZoomLevelView();

        centerTo(appState.mapCenter);
        trailOverlay.setOrigin(appState.position);

        // ask location permission once the notification permission request is done
        Runnable ready = new Runnable()
        {
            @Override
            public void run()
            {
                // Polls every second until the notification request settles, then asks for
                // location only if GPS is enabled in the preferences.
                if (notificationPermissionPending) {
                    uiHandler.postDelayed(this, 1000);
                    return;
                }
                if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this).getBoolean("enable_gps_preference", true))) {
                    requestLocationPermission();
                }
            }
        };
        uiHandler.post(ready);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1099 is the request code of queued activities; their result starts the next one.
        if (requestCode == 1099)
        {
            startNextPendingIntent();
        }
    }

    @Override
    public void onBackPressed()
    {
        // On the map tab, back asks before closing; confirming discards an active route.
        if (bottomNavigator.getSelectedViewPosition() == 0)
        {
            AppUtils.showDialog(this,
                    getString(R.string.close_app),
                    getString(R.string.really_close_app),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    new AppUtils.DialogListener() {
                @Override
                public void onPositive()
                {
                    if (appState.activeRoute != null)
                        appState.activeRoute.resetState();
                    appState.activeRoute = null;
                    MapViewActivity.super.onBackPressed();
                }

                @Override
                public void onNegative()
                {
                }
            });
            return;
        }

        // On other tabs, the first Cancellable fragment whose isCancelled() returns true consumes
        // back; if none does, default handling runs.
        boolean handled = false;
        for (Fragment frag : (List<Fragment>) getSupportFragmentManager().getFragments())
        {
            if (!(frag instanceof Cancellable))
                continue;
            handled = ((Cancellable) frag).isCancelled();
            if (handled)
                break;
        }
        if (!handled)
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the map and icon colours when the configuration changes.
        updateNightMode(newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Lays out edge to edge, pads the root views by the system bars, and holds a dim wake lock
     * until the first location. It loads session state, warns and exits when no storage is
     * available, starts analytics, requests the map asynchronously, and sets up receivers,
     * buttons, the status fragment and the tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TrackerLog.info(logTag, "onCreate");

        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(R.layout.activity_mapview);

        mapViewWidget = (MapView) findViewById(R.id.mapview);

        applyWindowInsets(findViewById(R.id.content_root));
        applyWindowInsets(findViewById(R.id.id_asseccory_view));
        scaleView = (MapScaleView) findViewById(R.id.scaleView);
        scaleView.metersOnly();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired without a timeout; it is released in onLocationUpdate at the first fix, or in
        // onDestroy when none came.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "jahtikartta:intialwakelock");
        wakeLock.acquire();

        // appState is taken here, and taken again after loadSettings in onStart.
        app = (MapApp) getApplication();
        appState = app.getSession().getSettings();

        // OK closes the activity; the setup below continues in the meantime.
        if (appState.noStorage)
        {
            TrackerLog.debug(logTag, "no storage directory len=" + StorageVolumes.paths.length);
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.alert_sdcard_required);
            alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { finish(); }
                }
            );
            alert.show();
        }

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        analytics.setUserId(String.valueOf(app.getSession().getUniqueId()));

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs the lifecycle forwarded to it; onStart, onResume, onStop,
        // onSaveInstanceState and onDestroy do the same below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                initMap(map);
            }
        });

        registerReceivers();
        setupMapButtons();
        setupGpsStatusFragment();
        setupAccessoryTabs(savedInstanceState);

        // The previously selected tab comes back from the saved state, or 0 on a fresh start.
        final int tab = savedInstanceState != null ? savedInstanceState.getInt("bnvSelectedItem", 0) : 0;
        // Posted to a view so it runs after layout, when the navigator has a height to position
        // against.
        findViewById(R.id.toolbar_map).post(new Runnable() {
            @Override
            public void run() {
                selectTab(tab);
                if (tab != 0)
                    setBottomNavigatorVisible(true);
            }
        });

        // PurchaseManager observes this activity's lifecycle.
        getLifecycle().addObserver(PurchaseManager.getInstance());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_mapview, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        TrackerLog.info(logTag, "onDestroy");
        // Saves the center and zoom while the map still exists; doDestroy repeats this.
        if (googleMap != null) {
            LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            appState.mapCenter.setLatitudeE6((int) (geoPoint.latitude * 1E6));
            appState.mapCenter.setLongitudeE6((int) (geoPoint.longitude * 1E6));
            appState.zoomLevel = (int) googleMap.getCameraPosition().zoom;
        }
        app.getSession().saveSettings();
        appState.running = false;
        // Removes the pending update task and the listeners so nothing calls into the activity
        // after it is gone.
        uiHandler.removeCallbacks(updateTask);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(orientationListener);
        // Removes both registrations of actionReceiver.
        unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        if (wakeLock != null)
            wakeLock.release();
        doDestroy();
        // mapView becomes null after this, which the sensor accuracy handler checks for.
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
        System.gc();
    }

    /**
     * The menu key shows the bottom navigator; back goes through onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                peekBottomNavigator(false);
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                return keyHandled;
        }
    }

    @Override
    protected void onPause()
    {
        TrackerLog.info(logTag, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        TrackerLog.info(logTag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        TrackerLog.info(logTag, "onResume");
        // updateTask recenters on the tracker one second after resuming.
        uiHandler.postDelayed(updateTask, 1000);
        super.onResume();
        mapView.onResume();
        // After 100 ms, if the map exists, the session receives the visible bounds and zoom so its
        // items are brought up to date.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null)
                    return;
                CoordBounds bounds = new CoordBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
                app.getSession().updateViewport(bounds, (int) googleMap.getCameraPosition().zoom);
            }
        }, 100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to restore the tab.
        outState.putInt("bnvSelectedItem", bottomNavigator.getSelectedViewPosition());
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        accessoryTabs.onSaveInstanceState(outState);
    }

    /**
     * Reacts to preference edits, but does nothing until the map is ready; earlier changes take
     * effect only through the startup path.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (googleMap == null)
            return;
        // Switching GPS re-checks the permission, which may start or stop the location service.
        if (key.equals("enable_gps_preference")) {
            checkLocationPermission(true);
        }
        // Starts or cancels the auto-center countdown.
        if (key.equals("center_map_automatically_preference")) {
            Boolean centerByGpsLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("center_map_automatically_preference", false);
            scheduleAutoCenter(centerByGpsLocation);
        }
        // Turning background navigation on shows the background location notice first.
        if (key.equals("background_navigation_preference")
                && Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("background_navigation_preference", false))) {
            new BackgroundLocationNoticeDialog().show(this);
        }
        // Dark mode is applied by rebuilding the map source, which ends in updateNightMode.
        if (key.equals("dark_mode_preference")) {
            Boolean bDarkMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode_preference", false);
            updateMapSource();
        }
        if (key.equals("keep_screen_on_preference")) {
            updateKeepScreenOn();
        }
        // "0" means north-up, the same value onHeadingChanged tests; switching to it turns the
        // camera back to bearing 0 at once.
        if (key.equals("map_orientation_preference")
                && PreferenceManager.getDefaultSharedPreferences(this).getString("map_orientation_preference", "0").equals("0")) {
            CameraPosition position = CameraPosition.builder(googleMap.getCameraPosition()).bearing(0.0f).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
        // Acts only when the byte limit actually changed: the new limit goes to TileWriter, is
        // saved, and a recount of the cache starts.
        if (key.equals("tile_cache_size_preference") && appState.cacheSize != SettingsFragment.getTileCacheSizeBytes(this)) {
            appState.cacheSize = SettingsFragment.getTileCacheSizeBytes(this);
            TileWriter.setMaxCacheSize(appState.cacheSize);
            app.getSession().saveSettings();
            TileCounterService.startCounting(getApplicationContext());
        }
        // The source is rebuilt only when it differs from mapSourceName.
        if (key.equals("map_source_preference")) {
            String mapSource = PreferenceManager.getDefaultSharedPreferences(this).getString("map_source_preference", getString(R.string.map_source_kapsi));
            if (!mapSource.equals(mapSourceName)) {
                updateMapSource();
            }
        }
        // Enabling boundaries without an active pro subscription starts the purchase flow and
        // returns without touching the map.
        if (key.equals("show_property_boundaries_preference")) {
            if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_property_boundaries_preference", true))
                    && !PurchaseManager.getInstance().hasActivePro())
            {
                MapApp.broadcastStartPurchase(this);
                return;
            }
            String mapSource = PreferenceManager.getDefaultSharedPreferences(this).getString("map_source_preference", getString(R.string.map_source_kapsi));
            updateMapSource();
        }
        // A different storage directory needs a restart. The location service stops, and after OK
        // the launch task is restarted and the process exits 100 ms later.
        if (key.equals("storage_directory_preference")) {
            final String newDirectory = SettingsFragment.getStorageDirectory(this);
            if (newDirectory != null && !app.getSession().getSettings().storageDirectory.equalsIgnoreCase(newDirectory)) {
                TrackerLog.info(logTag, "Restart needed to to complete installation to new directory");
                LocationService.stop(this);
                // makeRestartActivityTask builds a launch intent that clears the existing task.
                final Intent restartIntent = Intent.makeRestartActivityTask(getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName()).getComponent());
                AppUtils.showDialog(this, getString(R.string.restart_needed), getString(R.string.restarting_to_complete_directory_change), getString(android.R.string.ok), null,
                        new AppUtils.DialogListener() {
                    @Override
                    public void onPositive()
                    {
                        startActivity(restartIntent);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Runtime.getRuntime().exit(0);
                            }
                        }, 100);
                    }

                    @Override
                    public void onNegative()
                    {
                    }
                });
            }
        }
    }

    /**
     * Resumes the map and reloads settings, then restores the UI: sensors, toolbar and
     * keep-screen-on, follow modes, the license or location notice, an interrupted route edit,
     * location sharing subscriptions, and the location service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        mapView.onStart();

        stopped = false;

        TrackerLog.info(logTag, getString(R.string.app_name) + " v. 1.32.15 onStart");

        app.getSession().loadSettings();

        Bearings.loadDirectionNames(this);
        // Re-read after loadSettings so appState refers to the session's current settings object.
        appState = app.getSession().getSettings();

        IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Charging is read from the sticky battery broadcast; a full battery counts as not
        // charging here.
        charging = mapView.getContext().registerReceiver(null, batFilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;

        initViews();

        // Follow modes saved in the settings are applied again.
        boolean follow = appState.autoUpdate;
        if (follow)
            setFollowMyLocation(follow);

        follow = appState.autoCenter;
        if (follow)
            setFollowTracker(follow);

        // Without an accepted license, the license dialog comes first, but only when at least one
        // storage path exists.
        if (!appState.licenseAccepted && StorageVolumes.paths.length > 0)
            showLicenseDialog();
        else
            new LocationNoticeDialog().showLocationNotice(this);

        // A route that was being edited when the activity stopped is prepared again, and the edit
        // toolbar returns.
        if (appState.activeRoute != null)
        {
            appState.activeRoute.prepareNavigation();
            showEditToolbar();
        }

        SharingManager.getInstance().startSubscriptions();

        findViewById(R.id.toolbar_map).post(new Runnable() {
            @Override
            public void run()
            {
                // Runs after layout. The startup animation is used only on the first start in this
                // process with the license already accepted; otherwise the saved toolbar states
                // are restored directly.
                if (firstStart && appState.licenseAccepted)
                {
                    firstStart = false;
                    setBottomNavigatorVisible(false);
                    runStartupAnimation();
                    return;
                }
                restoreToolbars();
                setupToolbarToggles();
            }
        });

        setupTrackerSelector();
        updateLocationService();
    }

    @Override
    protected void onStop()
    {
        TrackerLog.info(logTag, "onStop");
        stopped = true;

        // The active route's drawn state is reset, but the route stays in appState so onStart can
        // resume editing.
        if (appState.activeRoute != null)
            appState.activeRoute.resetState();

        doStop();

        mapView.onStop();

        super.onStop();
    }

    /**
     * Own-position following excludes tracker following. While it is on, the crosshair and the
     * distance label are hidden because the center is the own position; while off, they show the
     * offset.
     */
    public void setFollowMyLocation(boolean follow) {
        ImageView myLocationButton = findViewById(R.id.button_mylocation);
        if (follow)
            setFollowTracker(false);

        appState.autoUpdate = follow;
        if (follow)
        {
            myLocationButton.setImageResource(R.drawable.ic_menu_mylocation_white);
            GeoPoint position = appState.position;
            if (position != null)
                centerTo(position);
        } else
            myLocationButton.setImageResource(R.drawable.ic_menu_mylocation);

        TextView distanceView = (TextView) findViewById(R.id.tvDistance);
        ImageView centerCrossHair = (ImageView) findViewById(R.id.center_crosshair);

        if (follow)
        {
            distanceView.setVisibility(View.GONE);
            centerCrossHair.setVisibility(View.GONE);
        } else
        {
            distanceView.setVisibility(View.VISIBLE);
            centerCrossHair.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blanks the distance and resets the arrow; the speed and charge labels keep their text.
     */
    void clearTrackerInfo()
    {
        ((TextView) findViewById(R.id.tvTrackerDistance)).setText("");
        RotatingButton arrow = (RotatingButton) findViewById(R.id.button_left_hi);
        arrow.setBackgroundResource(R.drawable.ic_up_arrow_disabled);
        arrow.setRotation(0);
    }

    /**
     * Turns following of the selected tracker on or off, and refuses during route or area editing.
     * Turning it on ends own-position following and jumps to the tracker's last location, if one
     * is known.
     */
    public void setFollowTracker(boolean centerToCurrentTracking)
    {
        MapSettings settings = appState;
        if (settings.activeRoute != null || settings.activeLayer != null)
            return;

        TrackerItem tracker = app.getSession().getGpsTracker();

        // Turning it on with no selected tracker only shows a toast.
        if (tracker == null && centerToCurrentTracking) {
            Toast.makeText(getApplicationContext(), getString(R.string.alert_no_GPS_tracker_title), Toast.LENGTH_LONG).show();
            return;
        }

        if (centerToCurrentTracking)
            setFollowMyLocation(false);

        appState.autoCenter = centerToCurrentTracking;

        // start tracking, jump instantly on last known location, if it exists
        if (centerToCurrentTracking && tracker != null && tracker.getLastLocation() != null)
        {
            // The tracker's trail is made visible when following starts.
            tracker.getTrail().setVisible(true);
            centerTo(new GeoPoint(tracker.getLastLocation()));
        }
    }

    /**
     * Restores the three panels to the states saved in appState.
     */
    void restoreToolbars()
    {
        setMapToolbarOpen(appState.showMapToolbar);
        setCompassOpen(appState.showCompass);
        setToolsToolbarState(appState.toolsToolbarState);
    }

    /**
     * During route editing, shows the last segment, the bearing to the map center, the area and
     * the total length. Otherwise, shows the distance and bearing to the navigation target from
     * the trail overlay.
     */
    public void updateDestinationInfo() {
        TextView distanceView = (TextView) findViewById(R.id.st_wp_distance);
        TextView bearingView = (TextView) findViewById(R.id.st_wp_bearing);

        Route route = appState.activeRoute;
        // With fewer than two route points nothing is shown, and the method returns without
        // touching the navigation labels.
        if (route != null) {
            List locations = route.getLocations();
            if (locations.size() > 1) {
                Location loc = new Location("");
                LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                loc.setLatitude(geoPoint.latitude);
                loc.setLongitude(geoPoint.longitude);
                // The bearing runs from the second-to-last point, since the last point follows the
                // center, to the center, and is mapped to 0..359.
                int bearing = ((int) ((Location) locations.get(locations.size() - 2)).bearingTo(loc) + 360) % 360;

                // Example: a 250 m last segment heading east, 1.2 ha and 1.5 km in total read
                // "0.250 km 90 ° 1.2 ha [1.500 km]".
                distanceView.setText(String.format("%.03f km %d \u00b0 %.1f ha [%.03f km]", appState.activeRoute.getLastSegmentLength() / 1000.0, bearing, appState.activeRoute.computeArea(), appState.activeRoute.getLength() / 1000.0));
            }
            return;
        }

        // A negative distance or bearing means no destination, and the label is cleared; the
        // compass receives the bearing even when it is negative.
        int distance = trailOverlay.getDistance();
        if (distance >= 0)
            distanceView.setText(String.format("%.03f", distance / 1000.0) + "km ");
        else
            distanceView.setText("");

        int bearing = trailOverlay.getBearing();
        ((CompassView) findViewById(R.id.compassView)).setBearingToDestination(bearing);
        if (bearing >= 0)
            bearingView.setText(String.format("%d", bearing) + "\u00b0");
        else
            bearingView.setText("");
    }

    /**
     * Shows the tile source's attribution.
     */
    void setAttribution(String attribution) {
        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        copyrightView.setText(attribution);
        TrackerLog.info(logTag, "Attributation " + attribution);
    }

    public void showStatus(CharSequence status)
    {
        // A new message replaces the old one and restarts the 3 s hide timer.
        uiHandler.removeCallbacks(hideStatusTask);
        TextView statusView = (TextView) findViewById(R.id.status);
        View statusLayout = findViewById(R.id.toolbar_status_status);
        statusView.setText(status);
        statusLayout.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(hideStatusTask, 3000);
    }

    /**
     * Jumps without animation.
     */
    void centerTo(GeoPoint geoPoint)
    {
        centerTo(geoPoint, false);
    }

    /**
     * Moves to the selected tracker's last location, but only while tracker following is on.
     */
    void centerToTracker()
    {
        TrackerItem item = app.getSession().getGpsTracker();
        if (item == null)
            return;
        if (appState.autoCenter && item.getLastLocation() != null)
            centerTo(new GeoPoint(item.getLastLocation()));
    }

    /**
     * Does nothing until the map is ready. updateCenterInfo runs right after the camera call; with
     * animate true the camera is still at its old position at that point, and onMapMoved refreshes
     * the labels when it settles.
     */
    void centerTo(GeoPoint geoPoint, boolean animate)
    {
        if (googleMap == null)
            return;
        if (!animate)
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));
        else
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));
        updateCenterInfo();
    }

    /**
     * Only one about dialog exists at a time. Dismissing it before the license is accepted either
     * accepts (box checked), saves and calls the listener, or reopens it through
     * showLicenseDialog, so the dialog keeps coming back until the box is checked.
     */
    void showAboutDialog(final AppUtils.DialogListener listener)
    {
        if (aboutDialog != null)
            return;

        aboutDialog = new AboutDialog(this);
        aboutDialog.setTitle("About " + getApplicationContext().getString(R.string.app_name) + " 1.32.15");
        aboutDialog.show();
        final View okButton = aboutDialog.findViewById(R.id.ok);
        final CheckBox agreementCheckBox = (CheckBox) aboutDialog.findViewById(R.id.checkLicenseAgreement);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                aboutDialog.dismiss();
            }
        });

        // Once the license is accepted, the checkbox is hidden and dismissing does nothing
        // further.
        if (appState.licenseAccepted)
            agreementCheckBox.setVisibility(View.GONE);

        aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                aboutDialog = null;
                if (!appState.licenseAccepted) {
                    if (agreementCheckBox.isChecked()) {
                        appState.licenseAccepted = true;
                        app.getSession().saveSettings();
                        listener.onPositive();
                    } else
                        showLicenseDialog();
                }
            }
        });
    }

    /**
     * Opens the about dialog with the acceptance box, plus an alert saying acceptance is needed;
     * after acceptance the map source dialog follows. Returns true, also when the dialog is
     * already open.
     */
    public boolean showLicenseDialog() {
        if (aboutDialog != null)
            return true;

        showAboutDialog(new AppUtils.DialogListener() {
            @Override
            public void onPositive()
            {
                showMapSourceDialog();
            }

            @Override
            public void onNegative() { }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(mapView.getContext());
        alert.setMessage(getString(R.string.license_acceptance_needed));
        alert.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> onDialogDismissed(dialog, id));
        alert.show();
        return true;
    }

    // rotates the compass and, if selected, the map by the device heading
    public void onHeadingChanged(int heading)
    {
        // Adds the display rotation so the heading refers to the top of the screen. Example: a
        // heading of 10 with ROTATION_90 becomes 100, and 300 with ROTATION_90 becomes 390, which
        // as a rotation equals 30.
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90)
            heading += 90;
        else if (rotation == Surface.ROTATION_180)
            heading += 180;
        else if (rotation == Surface.ROTATION_270)
            heading += 270;

        // The compass face turns opposite to the heading.
        CompassView compassView = (CompassView) findViewById(R.id.compassView);
        if (compassView != null)
            compassView.setBearing(-heading);

        String orientation = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("map_orientation_preference", "0");
        // Any value other than "0" means heading-up. The camera bearing follows the heading, after
        // each bearing change the camera moves back to lastLocation, and the own marker is given
        // heading 0.
        if (orientation != null && !orientation.equals("0")) {
            if (googleMap != null) {
                CameraPosition position = googleMap.getCameraPosition();
                float bearing = heading;
                // Skips the camera move when the bearing already matches.
                if (position.bearing != bearing) {
                    CameraPosition rotated = CameraPosition.builder(position).bearing(bearing).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(rotated));
                    if (lastLocation != null)
                        centerTo(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
            }
            if (ownTracker != null)
                ownTracker.updateHeading(0);
        } else {
            // North-up: the own marker turns with the heading, and a rotated camera is set back to
            // bearing 0.
            if (ownTracker != null)
                ownTracker.updateHeading(heading);
            if (googleMap != null) {
                CameraPosition position = googleMap.getCameraPosition();
                if (position.bearing != 0.0f) {
                    CameraPosition northUp = CameraPosition.builder(position).bearing(0.0f).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(northUp));
                }
            }
        }
    }

    /**
     * On each onStart, the sensors start and the toolbar and screen flag settle.
     */
    void initViews()
    {
        startOrientationSensors();
        showTrackerToolbar();
        updateKeepScreenOn();
    }

    /**
     * Position 0 hides the accessory view, sets up the GPS status fragment, and shows the bottom
     * navigator only briefly (10 ms). Any other position shows fragment i - 1 and moves the
     * user-visible hint from the old fragment to the new one.
     */
    public void selectTab(int i)
    {
        setAccessoryViewVisible(i > 0);
        if (i != 0) {
            Fragment fragment = accessoryTabs.getCurrentFrag();
            if (fragment != null)
                fragment.setUserVisibleHint(false);
            accessoryTabs.switchTab(i - 1);
            fragment = accessoryTabs.getCurrentFrag();
            if (fragment != null)
                fragment.setUserVisibleHint(true);
        }
        else
        {
            setupGpsStatusFragment();
            peekBottomNavigator(true);
        }
        bottomNavigator.selectPosition(i);
    }

    /**
     * During route editing, the last route point follows the map center: a one-point route gets a
     * second point at the center, and longer routes have their last point moved. Then, when
     * own-position following is off, shows the distance and bearing from the own position to the
     * center.
     */
    void updateCenterInfo() {
        if (appState.activeRoute != null)
        {
            Location loc = new Location("mapview");
            LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            loc.setLatitude(geoPoint.latitude);
            loc.setLongitude(geoPoint.longitude);
            loc.setTime(System.currentTimeMillis());
            if (appState.activeRoute.getLocations().size() == 1)
                appState.activeRoute.addLocation(loc);
            else
                appState.activeRoute.updateLastLocation(loc);
            updateDestinationInfo();
        }

        LatLng geoPoint = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        GeoPoint center = new GeoPoint(geoPoint.latitude, geoPoint.longitude);
        final GeoPoint position = appState.position;

        // Example: an own position 1.5 km west of the center shows "1.500 km 90°".
        if (!appState.autoUpdate && position != null && mapView != null) {
            int distance = position.distanceTo(center);
            TextView distanceView = (TextView) findViewById(R.id.tvDistance);
            int bearing = (int) position.bearingTo(center);
            if (distance >= 0)
                distanceView.setText(String.format("%.03f km %d\u00b0", distance / 1000.0, bearing));
            else
                distanceView.setText("");
        }
    }

    /**
     * Holds the activity only weakly, so the handler does not keep it from being collected.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(MapViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MapViewActivity activity = (MapViewActivity) activityRef.get();
        }
    }

    // runs only while the activity is still referenced
    public static abstract class WeakActivityRunnable implements Runnable
    {
        /**
         * Weak, so a posted task does not keep a destroyed activity in memory.
         */
        private final WeakReference activityRef;

        public WeakActivityRunnable(MapViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Reference ref = activityRef;
            if (ref != null) {
                MapViewActivity activity = (MapViewActivity) ref.get();
                if (activity != null)
                    runWithActivity(activity);
            }
            else
                TrackerLog.info(logTag, "GC'd");
        }

        /**
         * Runs on the thread of the handler that ran the task, and only while the activity is
         * still referenced.
         */
        public abstract void runWithActivity(MapViewActivity activity);
    }
}
