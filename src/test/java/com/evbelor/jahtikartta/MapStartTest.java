/*
 * Checks the map screen's start-up: the session, database and default tracker it sets up, the
 * bottom bar and its tabs, the first-start licence, map-source and location dialogs with their
 * permission requests, what a later start skips, the wake lock let go when the screen closes, a
 * config file with a non-numeric value, and an own fix travelling from LocationService to the map.
 * Tests keep their activity controller in map so endMap can close it; a test that closes the
 * screen itself sets map to null. The static helpers read Robolectric's records of started
 * activities, services and dialogs, and other map tests use fix, app and click too.
 */
package com.evbelor.jahtikartta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.LocationService;
import com.evbelor.main.MapApp;
import com.evbelor.util.AboutDialog;
import com.evbelor.util.MapConfigManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jorma.jahtikartta.R;
import com.vanniktech.rxpermission.ShadowActivity;

import app.account.FindPlaceFragment;
import app.account.PurchaseFragment;
import app.account.SettingsFragment;
import app.areas.ObjectListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapStartTest {

    /** rxpermission keeps the first Application in a static; each test has its own application. */
    @After
    public void endMap() {
        // Null when the test never started a screen or already destroyed it.
        if (map != null)
            map.pause().stop().destroy();
    }

    ActivityController<MapViewActivity> map;

    MapViewActivity start() {
        map = Host.startMap();
        return map.get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Speed 2 m/s and 5 m accuracy, stamped with the current time.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(2f);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The user allows what the app asked for in the permission request it opened (rxpermission's own activity). */
    static String[] allow() {
        // The next activity the application started must be rxpermission's own permission
        // activity.
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShadowActivity.class.getName(), request.getComponent().getClassName());
        String[] permissions = request.getStringArrayExtra("permissions");
        // The permission activity is built from that same intent and brought through setup before
        // its result is delivered.
        ShadowActivity activity = Robolectric.buildActivity(ShadowActivity.class, request).setup().get();
        // Granted on the shadow application first; the result array is all 0, which is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(42, permissions, new int[permissions.length]);
        Host.idle();
        return permissions;
    }

    /** The next start of the given service, skipping the app's other services. */
    static Intent started(Class<?> service) {
        Intent i;
        do {
            i = shadowOf(app()).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(service.getName()));
        // Null once the started services run out without a match.
        return i;
    }

    static AboutDialog aboutDialog() {
        AboutDialog about = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AboutDialog && d.isShowing())
                about = (AboutDialog) d;
        // The last showing AboutDialog among all dialogs shown, or null if none is showing.
        return about;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void startSetsUpSessionAndMapScreenWithItsTabs() {
        MapViewActivity a = start();
        MapApp mapApp = (MapApp) app();
        assertNotNull(mapApp.getSession().getSettings().storageDirectory);
        assertNotNull(MapDatabase.peekInstance());
        assertEquals("phone", mapApp.getSession().getDefaultTracker().getName());
        // initMap ran: the saved zoom level is on the camera and on the zoom label
        assertEquals(13, (int) Host.map(a).getCameraPosition().zoom);
        assertEquals("13", ((TextView) a.findViewById(R.id.zoom_level)).getText().toString());

        // the bottom bar is hidden on the map until the map is tapped
        ViewGroup bar = a.findViewById(R.id.bottomNavigatorView);
        int height = a.findViewById(R.id.content_root).getHeight();
        // Idling past the animation lets the bar come to rest; at y equal to the content height it
        // lies just below the visible area.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(height, bar.getY(), 0.5);
        View mapView = a.findViewById(R.id.mapview);
        long t = SystemClock.uptimeMillis();
        // A 50 ms tap at 100,100 brings the bar up to the content height minus its own height.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(height - bar.getHeight(), bar.getY(), 0.5);
        // Five children: index 0 returns to the map and 1 to 4 open the fragments listed in tabs,
        // in order.
        assertEquals(5, bar.getChildCount());
        Class<?>[] tabs = {ObjectListFragment.class, FindPlaceFragment.class, PurchaseFragment.class, SettingsFragment.class};
        for (int i = 1; i <= 4; i++) {
            bar.getChildAt(i).performClick();
            Host.idle();
            // 0 is View.VISIBLE, and each tab's fragment must also be resumed.
            assertEquals(0, a.findViewById(R.id.fragment_asseccory_view).getVisibility());
            assertSame(tabs[i - 1], a.getAccessoryTabs().getCurrentFrag().getClass());
            assertTrue(a.getAccessoryTabs().getCurrentFrag().isResumed());
        }
        bar.getChildAt(0).performClick();
        Host.idle();
        // 8 is View.GONE: the map tab hides the accessory view again.
        assertEquals(8, a.findViewById(R.id.fragment_asseccory_view).getVisibility());
    }

    @Test
    public void firstStartAsksLicenceThenMapSourceNoticeAndPermissions() {
        MapViewActivity a = start();
        // Closing the licence without ticking the box brings it back.
        aboutDialog().findViewById(R.id.ok).performClick();
        Host.idle();
        AboutDialog about = aboutDialog();
        assertNotNull(about);
        ((CheckBox) about.findViewById(R.id.checkLicenseAgreement)).setChecked(true);
        about.findViewById(R.id.ok).performClick();
        Host.idle();
        // Acceptance is stored as license_accepted in the private JahtikarttaPrefsFile, which the
        // later-start test writes up front.
        assertTrue(app().getSharedPreferences("JahtikarttaPrefsFile", Context.MODE_PRIVATE).getBoolean("license_accepted", false));

        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.map_source), shadowOf(source).getTitle().toString());
        // Picks the second source in the list and confirms; a further dialog then has to be
        // confirmed too.
        shadowOf(source).clickOnItem(1);
        click(source, AlertDialog.BUTTON_POSITIVE);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // the chosen source is in use: its tiles and attribution
        assertEquals(1, Host.map(a).getTileOverlays().size());
        assertTrue(((TextView) a.findViewById(R.id.copyright)).getText().toString().contains("Maanmittauslaitoksen"));

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.use_your_location), shadowOf(notice).getTitle().toString());
        click(notice, AlertDialog.BUTTON_POSITIVE);
        // Notifications are asked for alone, before location.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, allow());
        // the location request waits for the notification request, polling each second
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Only the first requested permission is checked: fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, allow()[0]);
        // LocationService is started once location is allowed.
        assertNotNull(started(LocationService.class));
    }

    @Test
    public void laterStartSkipsWhatWasAccepted() {
        // Everything the first start asks for is stored or granted before start, so no dialog or
        // permission request is expected.
        app().getSharedPreferences("JahtikarttaPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("license_accepted", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("do_not_show_location_notice", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        start();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // No dialog and no started activity, only the location service start.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNotNull(started(LocationService.class));
    }

    @Test
    public void screenKeptOnForAFirstFixIsLetGoWhenTheScreenCloses() {
        start();
        // The latest wake lock is the one the screen took during start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        map.pause().stop().destroy();
        // Cleared so endMap does not destroy the controller a second time.
        map = null;
        assertFalse(lock.isHeld());
    }

    @Test
    public void configFileWithANonNumericCacheSizeStillStarts() throws Exception {
        MapConfigManager session = ((MapApp) app()).getSession();
        // A cache size with a unit suffix is written into the app's config file; setup must still
        // return true.
        Files.write(new File(session.getAppDirectory(), "MapApp.conf").toPath(), "max_cache_size=100MB\n".getBytes());
        // A new MapConfigManager reads the file afresh, apart from the session's own instance.
        assertTrue(new MapConfigManager(app()).setup());
    }

    @Test
    public void ownFixReachesTheMapThroughLocationService() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_gps_status_preference", true).commit();
        MapViewActivity a = start();
        // The service is built from the very intent the screen used to start it, then given a
        // start command.
        Intent start = started(LocationService.class);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The fix enters through the shadow LocationManager, so the service rather than the test
        // passes it on to the screen.
        shadowOf(lm).simulateLocation(fix(61.5, 24.0));
        Host.idle();

        GoogleMap m = Host.map(a);
        LatLng here = new LatLng(61.5, 24.0);
        boolean own = false;
        // Looks for the phone tracker's marker at exactly the fix position.
        for (Marker k : m.getMarkers())
            own |= "phone".equals(k.getTitle()) && here.equals(k.getPosition());
        assertTrue(own);
        // The first polyline on the map contains the fix.
        assertTrue(m.getPolylines().get(0).getPoints().contains(here));
        assertEquals(here, m.getCameraPosition().target);
        // 2 m/s times 3.6 gives 7.2 km/h; the label ends with a space.
        assertEquals("7.2km/h ", ((TextView) a.findViewById(R.id.st_my_speed)).getText().toString());
        assertEquals("61.5, 24.0", ((TextView) a.findViewById(R.id.tvLocation)).getText().toString());
        // Destroyed here because endMap only closes the screen.
        service.destroy();
    }
}
