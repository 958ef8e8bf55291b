/*
 * Robolectric tests for the place-name search tab of the map screen. open() sets up the optional
 * location_db entitlement, the location permission and a GPS fix at (65.0, 25.5) before the map
 * screen starts, then switches to tab 2 and returns its fragment. search() and pick() drive the
 * name field and a row's two-item menu, and row() reads a cell of a visible row. The tests check
 * that a one-letter name is refused and that results sort by distance and by name. They also check
 * that the menu centres the map or sets the navigation target, that an address search ends empty,
 * and that the field stays disabled without the entitlement.
 */
package app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;

/** Tab 2: the place name search, behind the location_db entitlement. */
@RunWith(RobolectricTestRunner.class)
public class FindPlaceTest {

    /**
     * The map assertions read the session settings and the navigation target through this
     * application object.
     */
    private final MapApp app = MapApp.getInstance();
    /**
     * Set only inside open(), so it stays null if a test fails before the screen starts.
     */
    private ActivityController<MapViewActivity> controller;
    private MapViewActivity activity;

    /** The local broadcast bus outlives a test: the screen must let go of it. */
    @After
    public void close() {
        // The null check keeps a test that failed before open() from throwing again here and
        // hiding its first error.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** The map screen at (65.0, 25.5) with the find-place tab open; owned: the test grants location_db. */
    private FindPlaceFragment open(boolean owned) {
        // The entitlement is injected before Host.startMap, so the screen has it from its first
        // frame; with owned false nothing is injected.
        if (owned)
            Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("location_db",
                    new EntitlementInfo("location_db", new Date(), null))));
        // Permission and simulated fix are given before the screen starts; the list's distances
        // (2km and 8km below) are measured from this (65.0, 25.5).
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(65.0);
        here.setLongitude(25.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        controller = Host.startMap();
        activity = controller.get();
        // The cast on the return line throws ClassCastException if tab 2's current fragment is not
        // the find-place fragment.
        activity.selectTab(2);
        Host.idle();
        return (FindPlaceFragment) activity.getAccessoryTabs().getCurrentFrag();
    }

    /** Types the name, presses Enter and waits until the field comes back (QUERY_DONE). */
    private static void search(EditText name, String text) {
        name.setText(text);
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // At most 100000 idle rounds, so a query that never finishes ends the loop and the
        // assertion below reports it instead of hanging.
        for (int i = 0; i < 100000 && name.getVisibility() != View.VISIBLE; i++)
            Host.idle();
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    private static void pick(ListView list, int row, int item) {
        // The row is passed as both position and id, and getChildAt(row) only matches position row
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, row);
        Host.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu has exactly two entries, so item must be 0 or 1.
        assertEquals(2, menu.getListView().getCount());
        menu.getListView().performItemClick(null, item, item);
        Host.idle();
    }

    /**
     * i indexes the visible children, not adapter positions.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void searchesTheOfflineDatabaseSortsAndNavigatesToAPlace() throws InterruptedException {
        FindPlaceFragment fragment = open(true);
        // Waits for background work (the offline place database, as in
        // ItemDetailTest.startWithPlaces) before the field is used.
        Host.awaitTasks();
        EditText name = fragment.getView().findViewById(R.id.editName);
        assertTrue(name.isEnabled());

        // One letter is refused with the name_too_short dialog, and no query is run.
        name.setText("O");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
        assertEquals(app.getString(R.string.name_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        search(name, "Ou");
        ListView list = fragment.getView().findViewById(R.id.placelistview);
        // "Ou" finds two places.
        assertEquals(2, list.getCount());
        // The first tap on the DISTANCE header sorts nearest first (2km, 8km); the second tap
        // reverses it, putting the 8km place Oulunsalo on top; the DESCRIPTION header then sorts
        // by name, Oulu first.
        fragment.getView().findViewById(R.id.DISTANCE).performClick();
        Host.idle();
        assertEquals("Oulu, Oulu", row(list, 0, R.id.DESCRIPTION));
        assertEquals("2km", row(list, 0, R.id.DISTANCE));
        assertEquals("8km", row(list, 1, R.id.DISTANCE));
        fragment.getView().findViewById(R.id.DISTANCE).performClick();
        Host.idle();
        assertEquals("Oulunsalo, Oulu", row(list, 0, R.id.DESCRIPTION));
        fragment.getView().findViewById(R.id.DESCRIPTION).performClick();
        Host.idle();
        assertEquals("Oulu, Oulu", row(list, 0, R.id.DESCRIPTION));

        // A tap opens the context menu: "Show on map" centres the map there, "Navigate to" also navigates.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        // After the name sort, row 1 is Oulunsalo; "Show on map" (item 0) centres the camera at
        // its latitude 64.9358 but leaves selectedItem null.
        pick(list, 1, 0);
        assertEquals(64.9358, map[0].getCameraPosition().target.latitude, 1e-6);
        assertNull(app.getSession().getSettings().selectedItem);
        // Tab 2 is selected again so the list is on screen for the second pick; "Navigate to" on
        // row 0 (Oulu) centres at 65.0121 and sets the navigation target.
        activity.selectTab(2);
        pick(list, 0, 1);
        assertEquals(65.0121, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals("Oulu, Oulu", app.getSession().getSettings().selectedItem.getName());
    }

    @Test
    public void theAddressSearchGoesThroughPlacesAndReturns() {
        FindPlaceFragment fragment = open(true);
        // The address option is the second child of the radio group that holds button_locations.
        RadioButton addresses = (RadioButton) ((RadioGroup) fragment.getView().findViewById(R.id.button_locations).getParent()).getChildAt(1);
        addresses.performClick();
        search(fragment.getView().findViewById(R.id.editName), "Kirkkokatu");
        // The search finishes with the progress bar gone and no rows.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBarId).getVisibility());
        assertEquals(0, ((ListView) fragment.getView().findViewById(R.id.placelistview)).getCount());
    }

    @Test
    public void withoutLocationDbTheFieldIsOffAndThePurchaseStarts() {
        FindPlaceFragment fragment = open(false);
        // Without location_db, the name field is disabled.
        assertFalse(fragment.getView().findViewById(R.id.editName).isEnabled());
        // No offering in the store: the purchase prompt ends in the store's error.
        assertEquals(app.getString(R.string.alert_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
