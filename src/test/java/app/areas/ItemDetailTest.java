/*
 * Robolectric tests for an item's detail page, opened from the Objects tab, and the same details
 * shown as a dialog when a map marker is tapped. The static helpers find a labelled row in the
 * detail ListView, read its value, type into it as a user does, go back, and wait for the place
 * name. ObjectsTabTest and its shared static screen are reused, and endScreen() ends that screen
 * after each test. The tests check coordinates typed in degrees and minutes, and distance, bearing
 * and place name with the location_db entitlement. They also check that the name and icon are
 * saved, and that the map dialog saves when dismissed and can hide or remove the marker.
 */
package app.areas;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapEditTest;
import com.evbelor.jahtikartta.MapViewActivity;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The detail page of an item (Objects tab) and the same details as a dialog (a tapped map marker). */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    @After
    public void endScreen() {
        // Ends the screen held in ObjectsTabTest's static field, because start() here goes through
        // that class.
        ObjectsTabTest.end();
    }

    /** The detail row with this label, scrolled into view. */
    static View detailRow(ListView lv, String label) {
        // Each position is scrolled into view in turn, because a ListView has child views only for
        // its visible rows; the first row whose NAME matches is returned, or null if none does.
        for (int i = 0; i < lv.getCount(); i++) {
            lv.setSelection(i);
            // Idles the main looper for a simulated 100 ms, so the list lays out its rows after
            // setSelection.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (int c = 0; c < lv.getChildCount(); c++) {
                TextView name = lv.getChildAt(c).findViewById(R.id.NAME);
                if (name != null && name.getText().toString().equals(label))
                    return lv.getChildAt(c);
            }
        }
        return null;
    }

    static String value(ListView lv, String label) {
        // Throws NullPointerException when no row has this label.
        return ((TextView) detailRow(lv, label).findViewById(R.id.VALUE)).getText().toString();
    }

    /** Types into a row's field as the user does: focus it, type, move on (the field loses focus). */
    static void type(ListView lv, String label, String text) {
        EditText field = detailRow(lv, label).findViewById(R.id.EDIT_VALUE);
        // Order matters: the text is set while the field has focus, so the focus loss comes after
        // the new text.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    static NavigablePageFragment page(MapViewActivity activity) {
        Host.idle();
        // The cast fails if the current fragment is not a detail page.
        return (NavigablePageFragment) activity.getAccessoryTabs().getCurrentFrag();
    }

    static void back(NavigablePageFragment page) {
        // button_left is the page's back button.
        page.getView().findViewById(R.id.button_left).performClick();
        Host.idle();
    }

    /** Starts the map and waits for the offline place database to be installed. */
    static MapViewActivity startWithPlaces() throws InterruptedException {
        MapViewActivity activity = ObjectsTabTest.start();
        Host.awaitTasks();
        return activity;
    }

    static void waitForPlaceName(NavigablePageFragment page) throws InterruptedException {
        // Waits at most 40 × 50 ms = 2 s for the description; it does not fail on timeout, so the
        // callers' asserts decide.
        for (int i = 0; i < 40 && page.item.getDescription() == null; i++) {
            Thread.sleep(50);
            Host.idle();
        }
    }

    @Test
    public void newMarkerTypedOnPageIsSavedAndShownInCoordinateFormat() throws Exception {
        MapViewActivity activity = startWithPlaces();
        // Committed before the page opens, so coordinates are typed and shown as degrees and
        // decimal minutes, for example "65 0.9375" → 65°0.93750'.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("coordinate_system_preference", "1").commit();
        NavigableListFragment list = ObjectsTabTest.openGroup(activity, "Markers");
        // Add opens an empty marker page.
        list.getView().findViewById(R.id.button_right).performClick(); // Add
        NavigablePageFragment page = page(activity);
        ListView lv = page.getView().findViewById(R.id.detaillistview);
        type(lv, "Name", "Salt lick");
        type(lv, "Latitude", "65 0.9375");
        type(lv, "Longitude", "25 28.125");
        back(page);

        // The saved marker is reopened from its row to check what was stored.
        ObjectsTabTest.itemRow(list, "Salt lick").findViewById(R.id.open_details).performClick();
        lv = page(activity).getView().findViewById(R.id.detaillistview);
        assertEquals("65°0.93750'", value(lv, "Latitude").replace(',', '.'));
        assertEquals("25°28.12500'", value(lv, "Longitude").replace(',', '.'));
        // near Oulu, but the place name needs the "location_db" entitlement
        waitForPlaceName(page(activity));
        // Near Oulu, but without the entitlement the place name stays empty even after the wait.
        assertEquals("", value(lv, "Place name"));
    }

    @Test
    public void markerPageShowsPropertiesAndSavesNameAndIcon() throws Exception {
        // The entitlement has null dates, and the test expects it to grant the place name.
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("location_db",
                new EntitlementInfo("location_db", null, null))));
        MapViewActivity activity = startWithPlaces();
        // Own position is 0.0121° south of the stand on the same longitude: 0.0121 × about 111.32
        // km per degree ≈ 1.347 km, bearing N 0.
        ObjectsTabTest.ownPosition(65.0, 25.4651);
        Waypoint stand = new Waypoint("Stand 9", new GeoPoint(65.0121, 25.4651));
        // Saved before the group is opened, so the list shows it.
        MapDatabase.peekInstance().saveMarker(stand, 0);
        NavigableListFragment list = ObjectsTabTest.openGroup(activity, "Markers");
        ObjectsTabTest.itemRow(list, "Stand 9").findViewById(R.id.open_details).performClick();
        NavigablePageFragment page = page(activity);
        waitForPlaceName(page);
        ListView lv = page.getView().findViewById(R.id.detaillistview);
        assertEquals("1.347km", value(lv, "Distance").replace(',', '.'));
        assertEquals("N 0", value(lv, "Bearing"));
        assertEquals("Oulu, Oulu", value(lv, "Place name"));

        type(lv, "Name", "Stand 10");
        View icon = detailRow(lv, "Icon");
        // Tapping the current icon opens the icon list; the child at index 3 is tapped, and the
        // test expects icon 3 to be stored.
        icon.findViewById(R.id.ivSelected).performClick();
        RecyclerView icons = icon.findViewById(R.id.rvIcons);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        icons.getChildAt(3).performClick();
        back(page);

        // The marker is read back from the database after back() to show that the page wrote it.
        MapItem saved = MapDatabase.peekInstance().getObject(stand.getIndex(), MapDatabase.ObjectType.Marker);
        assertEquals("Stand 10", saved.getName());
        assertEquals(3, saved.getIcon());
    }

    /** Shows the list's item on the map (the map centres on it), taps it there and returns its dialog. */
    static ListView tapOnMap(MapViewActivity activity, NavigableListFragment list, String name) {
        // Tab 1 is selected so the list's row is on screen for its Show menu item.
        activity.selectTab(1);
        Host.idle();
        ObjectsTabTest.contextMenu(ObjectsTabTest.itemRow(list, name), 1); // Show
        // Idles a simulated second so the camera has settled on the item before the tap.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        View map = activity.findViewById(R.id.mapview);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same centre point, 50 ms apart, make a tap on the centred marker
        // rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        Host.idle();
        // The marker's dialog contains a detail list like the page's.
        return ShadowDialog.getLatestDialog().findViewById(R.id.detaillistview);
    }

    static void function(ListView lv, String label) {
        View row = detailRow(lv, label);
        // performItemClick needs the adapter position, so it is taken from the row view rather
        // than from the child index.
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        Host.idle();
    }

    @Test
    public void tappedMapMarkerOpensDialogThatSavesOnDismissHidesAndRemoves() {
        MapViewActivity activity = ObjectsTabTest.start();
        Waypoint stand = new Waypoint("Stand 12", new GeoPoint(65.3, 25.3));
        // Only visible markers are drawn on the map, so both are made visible.
        stand.setVisible(true);
        MapDatabase.peekInstance().saveMarker(stand, 0);
        Waypoint other = new Waypoint("Stand 14", new GeoPoint(65.4, 25.3));
        other.setVisible(true);
        MapDatabase.peekInstance().saveMarker(other, 0);
        NavigableListFragment list = ObjectsTabTest.openGroup(activity, "Markers");
        ListView lv = tapOnMap(activity, list, "Stand 12");
        type(lv, "Name", "Stand 13");
        // Dismissing the dialog saves the typed name; exactly one map marker then has the new
        // name.
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();
        assertEquals("Stand 13", MapDatabase.peekInstance().getObject(stand.getIndex(), MapDatabase.ObjectType.Marker).getName());
        assertEquals(1, MapEditTest.markers(Host.map(activity), "Stand 13"));

        // "Hide" clears the stored visibility and removes the marker from the map.
        function(tapOnMap(activity, list, "Stand 13"), "Hide");
        assertFalse(MapDatabase.peekInstance().getObject(stand.getIndex(), MapDatabase.ObjectType.Marker).isVisible());
        assertEquals(0, MapEditTest.markers(Host.map(activity), "Stand 13"));

        function(tapOnMap(activity, list, "Stand 14"), "Remove");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK
        Host.idle();
        assertNull(MapDatabase.peekInstance().getObject(other.getIndex(), MapDatabase.ObjectType.Marker));
        assertEquals(0, MapEditTest.markers(Host.map(activity), "Stand 14"));
    }
}
