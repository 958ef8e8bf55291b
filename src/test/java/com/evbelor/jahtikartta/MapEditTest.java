/*
 * Exercises the map screen's long-press menu: adding a named marker that survives a restart,
 * sharing the own position, measuring and saving a route, and the entitlement-gated tile download.
 * Static helpers synthesise touch gestures on the map view, deliver own fixes as a local broadcast
 * and poll the main looper until background results arrive. Every screen started through start is
 * recorded in started so close can destroy any the test left running; the marker test destroys and
 * restarts one screen, and the tile test recreates one in place through its controller.
 */
package com.evbelor.jahtikartta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.db.MapDatabase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.areas.MapItem;
import app.areas.Route;

/** The map screen's long-press jobs: marker, share, route/measure, tile download entry. */
@RunWith(RobolectricTestRunner.class)
public class MapEditTest {

    /**
     * Controllers in start order; index 0 is the first screen, which the restart and recreate
     * steps reach for.
     */
    private final List<ActivityController<MapViewActivity>> started = new ArrayList<>();

    /** Started screens are closed after each test: their receivers stay on the shared broadcast bus otherwise. */
    @After
    public void close() {
        // Screens a test has already destroyed are skipped, so no controller is destroyed twice.
        for (ActivityController<MapViewActivity> c : started)
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    MapViewActivity start() {
        ActivityController<MapViewActivity> c = Host.startMap();
        started.add(c);
        return c.get();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the current uptime as both its down time and its event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger held on the middle of the map; returns the dialog it opens. */
    static Dialog longPress(MapViewActivity a) {
        View v = a.findViewById(R.id.mapview);
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        // Advancing the looper 100 ms past the long-press timeout lets the long press fire before
        // the finger is lifted.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        Host.idle();
        // Returns whichever dialog was shown last, so the caller must use it before anything else
        // opens a dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the map dx pixels to the left. */
    static void drag(MapViewActivity a, float dx) {
        View v = a.findViewById(R.id.mapview);
        // The gesture is centred on the view: with dx 100 it starts 50 px right of centre, passes
        // the centre and ends 50 px left of it.
        float x = v.getWidth() / 2f + dx / 2, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x - dx / 2, y);
        touch(v, MotionEvent.ACTION_MOVE, x - dx, y);
        touch(v, MotionEvent.ACTION_UP, x - dx, y);
        Host.idle();
    }

    static void click(MapViewActivity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    /** Waits (bounded) for the database's background queries, running what they post to the main looper. */
    static boolean waitFor(BooleanSupplier done) {
        return waitFor(done, 5000);
    }

    static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Bounded by wall-clock time while each pass advances the main looper 100 ms; the
        // condition is checked once more at the end so a result from the last pass still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return done.getAsBoolean();
    }

    public static long markers(GoogleMap m, String title) {
        // Counts every marker with the title, so a duplicate gives 2 and fails a check for exactly
        // 1.
        return m.getMarkers().stream().filter(k -> title.equals(k.getTitle())).count();
    }

    /** An own-position fix, as LocationService broadcasts it. */
    static void fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setAccuracy(5);
        // Sent through the application context, so it reaches every screen registered on the local
        // bus.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("LOCATION_SERVICE_PARCEL").putExtra("location", l));
        Host.idle();
    }

    static String text(MapViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressAddsNamedMarkerThatIsShownAgainAfterRestart() {
        MapViewActivity a = start();
        longPress(a).findViewById(R.id.add_marker).performClick();
        Host.idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The first row of the detail list holds the name field.
        EditText name = ((ListView) edit.findViewById(R.id.detaillistview)).getChildAt(0).findViewById(R.id.EDIT_VALUE);
        // The name is typed between gaining and losing focus, as a user editing the field would.
        name.requestFocus();
        name.setText("Passi 7");
        name.clearFocus();
        edit.dismiss();
        // Exactly one marker with the new name must show up within the wait.
        assertTrue(waitFor(() -> markers(Host.map(a), "Passi 7") == 1));

        // The first screen is destroyed before a fresh one starts, so the second can only get the
        // marker from saved data.
        started.get(0).pause().stop().destroy();
        GoogleMap again = Host.map(start());
        assertTrue(waitFor(() -> markers(again, "Passi 7") == 1));
    }

    @Test
    public void longPressSharesOwnLocation() {
        MapViewActivity a = start();
        fix(61.5, 23.75);
        longPress(a).findViewById(R.id.share_location).performClick();
        // The share goes through a chooser; the actual send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text ends with the fix's coordinates, each formatted with six decimals.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("maps?q=61.500000,23.750000"));
    }

    @Test
    public void longPressMeasuresRouteUndoesAndSavesIt() {
        MapViewActivity a = start();
        longPress(a).findViewById(R.id.add_route_or_measure).performClick();
        // The first point is added at the map centre.
        click(a, R.id.button_add);
        drag(a, 100);   // the map centre is the moving last point
        click(a, R.id.button_add);
        drag(a, 100);
        // All points lie on one horizontal line, so the area is 0.0 ha; two drags of 100 px give
        // two equal legs of 0.794 km, 1.588 km in all. The text is also the assertion message, so
        // a failure shows it.
        assertTrue(text(a, R.id.st_wp_distance), text(a, R.id.st_wp_distance).endsWith("0.0 ha [1.588 km]"));
        click(a, R.id.button_left_hi);   // undo: back to the previous point
        // Undo drops the last leg, leaving 0.794 km.
        assertTrue(text(a, R.id.st_wp_distance), text(a, R.id.st_wp_distance).endsWith("[0.794 km]"));

        click(a, R.id.button_tracker_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        Host.idle();
        Route saved = null;
        // Finds the saved route by the default new-route name; if none matches, saved stays null
        // and the length check throws.
        for (MapItem i : (List<MapItem>) MapDatabase.peekInstance().getObjects(MapDatabase.ObjectType.Route, 0))
            if (i.getName().equals(a.getString(R.string.new_route))) saved = (Route) i;
        // 794 m within 1 m, the length left after the undo.
        assertEquals(794, saved.getLength(), 1);
        // Saving ends route editing, so no route stays active.
        assertNull(a.appState.activeRoute);
    }

    @Test
    public void tileDownloadIsGatedByEntitlementThenOpensAreaSelection() {
        MapViewActivity a = start();
        longPress(a).findViewById(R.id.load_map_tiles).performClick();
        Host.idle();
        // Without the entitlement no tile layer is started and an error dialog is shown.
        assertNull(a.appState.activeLayer);   // refused: the purchase flow opens instead
        assertEquals(a.getString(R.string.alert_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // Gives the test customer the tile_downloader entitlement; the screen is then recreated so
        // it starts with it in place.
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("tile_downloader",
                new EntitlementInfo("tile_downloader", null, null))));
        a = started.get(0).recreate().get();
        Host.idle();
        longPress(a).findViewById(R.id.load_map_tiles).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        click(a, R.id.button_add);   // first corner at the centre, the second follows the map
        drag(a, 100);
        // One rectangle polygon spans the first corner and the moved centre.
        assertEquals(1, Host.map(a).getPolygons().size());
        a.appState.activeLayer.clear();   // cleared, the rectangle is drawn again when the map moves on
        drag(a, 100);
        // Still exactly one polygon after the layer was cleared and the map moved again.
        assertEquals(1, Host.map(a).getPolygons().size());
    }
}
