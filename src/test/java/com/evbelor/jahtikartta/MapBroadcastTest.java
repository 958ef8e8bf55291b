/*
 * Checks how the map screen reacts to the app's local broadcasts, each sent through the
 * application method that sends it: navigating to a waypoint, stopping, centering, adding a
 * marker, adding a route, and the tile service's progress and cache size messages. start keeps the
 * activity controller, the activity and its map in fields so the tests can read the map's lines,
 * markers and camera, and close destroys the screen after each test that started it.
 */
package com.evbelor.jahtikartta;

import static com.evbelor.jahtikartta.MapEditTest.markers;
import static com.evbelor.jahtikartta.MapEditTest.text;
import static com.evbelor.jahtikartta.MapEditTest.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.db.MapDatabase;
import com.evbelor.main.MapApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.jorma.jahtikartta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import app.areas.MapItem;
import app.areas.Waypoint;

/** The broadcasts the map screen acts on, sent through their own senders. */
@RunWith(RobolectricTestRunner.class)
public class MapBroadcastTest {

    private ActivityController<MapViewActivity> controller;
    private MapViewActivity a;
    private GoogleMap map;

    MapViewActivity start() {
        controller = Host.startMap();
        a = controller.get();
        map = Host.map(a);
        return a;
    }

    @After
    public void close() {
        // The null check covers a test that never started the screen; a screen already destroyed
        // is not taken through pause and stop again.
        if (controller != null && !a.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Both points lie on 65° N with the target 0.1° further west, so the bearing from the user's
     * position to the target is due west.
     */
    static final LatLng ORIGIN = new LatLng(65.0, 25.0), TARGET = new LatLng(65.0, 24.9);

    boolean lineToTarget() {
        for (Polyline p : map.getPolylines())
            if (p.getPoints().equals(Arrays.asList(TARGET, ORIGIN))) return true;
        return false;
    }

    @Test
    public void navigateToDrawsLineWithDistanceAndBearingAndStopClearsThem() {
        start();
        // A location fix at the origin gives the user's position for distance and bearing.
        MapEditTest.fix(ORIGIN.latitude, ORIGIN.longitude);
        a.selectTab(1);
        MapApp.getInstance().navigateTo(new Waypoint("Torni", new GeoPoint(TARGET.latitude, TARGET.longitude)));
        Host.idle();
        assertTrue(lineToTarget());
        assertEquals("4.704km ", text(a, R.id.st_wp_distance));
        assertEquals("270\u00b0", text(a, R.id.st_wp_bearing));   // west, from the user toward the target
        // Navigation switches from the Objects tab to the map, hiding the accessory view.
        assertEquals(View.GONE, a.findViewById(R.id.fragment_asseccory_view).getVisibility());

        MapApp.getInstance().stopNavigating();
        Host.idle();
        assertFalse(lineToTarget());
        assertEquals("", text(a, R.id.st_wp_distance));
        assertEquals("", text(a, R.id.st_wp_bearing));
    }

    @Test
    public void centerToMovesMapToThePointOnMapTab() {
        start();
        a.selectTab(2);
        MapApp.getInstance().centerTo(new GeoPoint(61.5, 23.75));
        Host.idle();
        assertEquals(61.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(23.75, map.getCameraPosition().target.longitude, 1e-6);
        // Centering also leaves tab 2 for the map view.
        assertEquals(View.GONE, a.findViewById(R.id.fragment_asseccory_view).getVisibility());
    }

    @Test
    public void addMarkerStoresOneVisibleMarkerAtThePoint() {
        start();
        MapApp.getInstance().addMarker("Kota", new GeoPoint(61.6, 23.8));
        assertTrue(waitFor(() -> markers(map, "Kota") == 1));
        // Waits one second to make sure a second Kota marker never appears.
        assertFalse(waitFor(() -> markers(map, "Kota") > 1, 1000));   // the visible area's reloads add no copy
        assertEquals(61.6, map.getCameraPosition().target.latitude, 1e-6);
        boolean stored = false;
        // The marker must also be stored in the database and marked visible; any stored Kota that
        // is visible is enough.
        for (MapItem i : (List<MapItem>) MapDatabase.peekInstance().getObjects(MapDatabase.ObjectType.Marker, 0))
            stored |= i.getName().equals("Kota") && i.isVisible();
        assertTrue(stored);
    }

    @Test
    public void addRouteOpensRouteEditingOnMapTab() {
        start();
        a.selectTab(1);
        MapApp.getInstance().addRoute();
        Host.idle();
        // An active route and the add button show that route editing has started on the map tab.
        assertNotNull(a.appState.activeRoute);
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_add).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fragment_asseccory_view).getVisibility());
    }

    @Test
    public void tileServiceBroadcastsShowProgressAndStoreCacheSize() {
        start();
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(a);
        // Sends the tile service's broadcasts directly: a loading progress of 40 and a cache size
        // of 12345 as a long.
        bus.sendBroadcast(new Intent("MAP_LOADING").putExtra("progress", 40));
        bus.sendBroadcast(new Intent("TILE_CACHE_SIZE").putExtra("size", 12345L));
        Host.idle();
        assertEquals("Map tile loading 40%", text(a, R.id.status));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_status_status).getVisibility());
        assertEquals(12345L, a.appState.currentCacheSize);
    }
}
