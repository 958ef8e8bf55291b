/*
 * Drives the started map screen through its controls and checks the effect on the GoogleMap camera
 * and on the screen's views. Each test calls start, which fills the controller, activity and map
 * fields that every helper and endMap read, so it must run before any of them; endMap then tears
 * the screen down after each test. Own-position fixes arrive as the local broadcast the screen
 * listens for, tracker positions go through the tracker item, and compass input goes through the
 * shadow sensor manager. Clicks, key presses and broadcasts are followed by Host.idle so their
 * effects are in place before the assertions.
 */
package com.evbelor.jahtikartta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.GeoUri;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jorma.jahtikartta.R;

import app.areas.TrackerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

    ActivityController<MapViewActivity> controller;
    MapViewActivity a;
    GoogleMap map;

    /**
     * Must run first in every test, because endMap and every helper read the three fields it
     * fills.
     */
    void start() {
        controller = Host.startMap();
        a = controller.get();
        map = Host.map(a);
    }

    @After
    public void endMap() {
        controller.pause().stop().destroy();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void ownFix(Location l) {
        // The action string and the "location" extra are what the screen's receiver reads;
        // LocalBroadcastManager delivers on the main looper, so Host.idle follows before the
        // caller asserts.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("LOCATION_SERVICE_PARCEL").putExtra("location", l));
        Host.idle();
    }

    void backKey() {
        // A single down event of the back key goes through the activity's key dispatch.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    @Test
    public void zoomButtonsZoomAndShowTheLevel() {
        start();
        // The camera starts at zoom 13, so one zoom-in gives 14 and two zoom-outs then give 12;
        // the int cast drops any fraction of the camera zoom.
        click(R.id.button_zoom_in);
        assertEquals(14, (int) map.getCameraPosition().zoom);
        // The label shows the level as a whole number, matching the truncated camera zoom.
        assertEquals("14", text(R.id.zoom_level));
        click(R.id.button_zoom_out);
        click(R.id.button_zoom_out);
        assertEquals(12, (int) map.getCameraPosition().zoom);
        assertEquals("12", text(R.id.zoom_level));
    }

    @Test
    public void myLocationButtonTurnsFollowingOff() {
        start();
        // following is on at start: no crosshair, and a fix moves the map
        assertEquals(View.GONE, a.findViewById(R.id.center_crosshair).getVisibility());
        // With following on, the camera target moves to the fix's coordinates.
        ownFix(MapStartTest.fix(61.5, 24.0));
        assertEquals(new LatLng(61.5, 24.0), map.getCameraPosition().target);
        click(R.id.button_mylocation);
        // Pressing the my-location button switches following off, and the crosshair appears to
        // mark the map centre.
        assertEquals(View.VISIBLE, a.findViewById(R.id.center_crosshair).getVisibility());
        ownFix(MapStartTest.fix(61.6, 24.0));
        // A second fix 0.1 degrees further north leaves the camera where the first fix put it.
        assertEquals(new LatLng(61.5, 24.0), map.getCameraPosition().target);
    }

    @Test
    public void followTrackerNeedsOneAndCentresOnIt() {
        start();
        // With no tracker saved, following a tracker is refused with a toast carrying the
        // no-tracker title.
        click(R.id.button_left_hi);
        assertEquals(a.getString(R.string.alert_no_GPS_tracker_title), ShadowToast.getTextOfLatestToast());

        TrackerItem dog = new TrackerItem("Dog", "", true, "Jahtikartta", "");
        MapDatabase.peekInstance().saveTracker(dog);
        try {
            dog.onTrackerLocation(MapStartTest.fix(62.0, 25.0));
            click(R.id.button_left_hi);
            assertEquals(new LatLng(62.0, 25.0), map.getCameraPosition().target);
            ownFix(MapStartTest.fix(61.9, 25.0));
            // The label measures from the own fix to the tracker: 0.1 degrees of latitude along
            // one meridian, about 11.14 km, written with three decimals.
            assertEquals("11.144 km", text(R.id.tvTrackerDistance));
        } finally {
            // Deleted in finally so the tracker is removed from the database even when an
            // assertion fails.
            MapDatabase.peekInstance().deleteObject(dog);
        }
    }

    @Test
    public void deviceFixTooCoarseForItsTrailDoesNotPlaceTheTracker() {
        start();
        TrackerItem collar = new TrackerItem("Collar", "", false, "MEITRACK_MT90", "");
        // a device's first fix, 150 m: no point of its trail, so nothing to place it at
        collar.onTrackerLocation(GeoUri.parse("geo:62.2,25.0;u=150;t=" + System.currentTimeMillis() / 1000));
        // The t value is in seconds, the unit GeoUri uses; with 150 m accuracy the tracker gets no
        // location at all.
        assertNull(collar.getLocation());
    }

    @Test
    public void togglesSlideToolbarsAndCompass() {
        start();
        View mapBar = a.findViewById(R.id.toolbar_map_with_toggle);
        View tools = a.findViewById(R.id.toolbar_tools_with_toggle);
        View compass = a.findViewById(R.id.compass_with_toggle);
        // Widths come from the laid-out views, so the expected positions follow whatever screen
        // size the test runs with.
        int width = a.findViewById(android.R.id.content).getWidth();
        int toggle = a.findViewById(R.id.button_toggle_tools_tb).getWidth();
        // all closed at the first start: only the toggles are on screen
        assertEquals(-a.findViewById(R.id.toolbar_map).getWidth(), mapBar.getX(), 0.5);
        assertEquals(width - toggle, tools.getX(), 0.5);

        click(R.id.button_toggle_map_tb);
        click(R.id.button_toggle_tools_tb);
        click(R.id.button_toggle_compass);
        // Advancing the looper 600 ms lets the slide animations finish before positions are read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0, mapBar.getX(), 0.5);
        // After one press the tools bar is out only by the tracker menu button's width; the rest
        // of it stays off screen.
        assertEquals(width - toggle - a.findViewById(R.id.button_tracker_menu).getWidth(), tools.getX(), 0.5);
        // The opened compass ends flush with the right edge of the screen.
        assertEquals(width - compass.getWidth(), compass.getX(), 0.5);
        click(R.id.button_toggle_tools_tb);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A second press slides the whole tools bar on, its right edge at the screen edge.
        assertEquals(width - tools.getWidth(), tools.getX(), 0.5);
    }

    @Test
    public void mapTurnsWithTheCompassUnlessNorthUp() {
        SensorManager sensors = (SensorManager) MapStartTest.app().getSystemService(Context.SENSOR_SERVICE);
        // Added before start, so both sensors exist when the screen looks for them.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(field);
        start();
        // Written after start, so the screen must react to the change; with "1" the bearing
        // follows the compass, with "0" it is held at north.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("map_orientation_preference", "1").commit();
        // flat, north to the device's left: heading east
        for (int i = 0; i < 20; i++) {
            // Each field and gravity pair shares one timestamp; twenty identical pairs are sent
            // and the bearing is checked only after all of them.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[] {-20f, 0f, -40f}).setTimestamp(i).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(i).build());
        }
        Host.idle();
        assertEquals(90f, map.getCameraPosition().bearing, 1f);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("map_orientation_preference", "0").commit();
        Host.idle();
        // Switching back to "0" must give a bearing of exactly 0, with no tolerance.
        assertEquals(0f, map.getCameraPosition().bearing, 0f);
    }

    @Test
    public void gpsStatusPaneFollowsItsSetting() {
        start();
        assertEquals(View.GONE, a.findViewById(R.id.fragment_gps_status).getVisibility());
        // The setting is written after start; opening the fifth tab and returning to the map tab
        // is what makes the pane appear.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_gps_status_preference", true).commit();
        ViewGroup bar = a.findViewById(R.id.bottomNavigatorView);
        bar.getChildAt(4).performClick();
        bar.getChildAt(0).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_gps_status).getVisibility());
        // Satellite counts arrive in their own broadcast and are shown as used/total.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("LOCATION_SERVICE_GPS_STATUS").putExtra("satUsed", 5).putExtra("satTotal", 9));
        ownFix(MapStartTest.fix(61.5, 24.0));
        assertEquals("5/9", text(R.id.tvSatellites));
        // The location label prints the coordinates as plain doubles.
        assertEquals("61.5, 24.0", text(R.id.tvLocation));
    }

    @Test
    public void backOnSideTabGoesToMapAndOnMapAsksBeforeClosing() {
        start();
        ((ViewGroup) a.findViewById(R.id.bottomNavigatorView)).getChildAt(3).performClick();
        Host.idle();
        // The first back press closes the fourth tab's accessory view and leaves the screen
        // running.
        backKey();
        assertEquals(View.GONE, a.findViewById(R.id.fragment_asseccory_view).getVisibility());
        assertFalse(a.isFinishing());

        // On the map itself back asks before closing: the negative button keeps the screen, the
        // positive one finishes it.
        backKey();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.really_close_app), shadowOf(ask).getMessage().toString());
        MapStartTest.click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        backKey();
        MapStartTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
