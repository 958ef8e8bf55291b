/*
 * Robolectric tests for tab 1 of the map screen: the list of groups, the items of one group, and
 * the small game areas fetched from a server. The static helpers, which ItemDetailTest reuses,
 * start and end one shared screen and run the GPX importer service by hand. They also find rows by
 * label, open a row's menu, report an own position and build a route. The tests cover group
 * visibility surviving a restart, deleting a group or an item, and sharing selected groups as one
 * GPX file. They also cover a marker row's distance, map centring and navigation target, and
 * importing a small game area with its pro requirement.
 */
package app.areas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbelor.db.MapDatabase;
import com.evbelor.gpx.GpxFileImporterService;
import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.ImportActivityTest;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.google.android.gms.maps.model.LatLng;
import com.jorma.jahtikartta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Tab 1 of the map screen: the group list, the items of a group, the small game areas. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTabTest {

    static ActivityController<MapViewActivity> screen;

    /** Starts the map screen for this test; the test's end ends it, so it leaves the broadcast bus. */
    public static MapViewActivity start() {
        screen = Host.startMap();
        return screen.get();
    }

    public static void end() {
        // isDestroyed is checked so that a screen a test has already destroyed is not destroyed a
        // second time.
        if (screen != null && !screen.get().isDestroyed())
            screen.pause().stop().destroy();
        // Cleared so that a later end() does nothing.
        screen = null;
    }

    @After
    public void endScreen() {
        end();
    }

    /** Runs the importer service once it is started and returns its final GPX_IMPORT broadcast. */
    public static Intent runImporter() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] done = new Intent[1];
        // Keeps only a broadcast with done=true; other GPX_IMPORT broadcasts are ignored.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("done", false))
                    done[0] = intent;
            }
        };
        // Registered before the service runs, so the final broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("GPX_IMPORT"));
        Intent service = null;
        // Polls up to 100 times, 50 ms apart, for the importer's start request, skipping any other
        // services that were started.
        for (int i = 0; i < 100 && service == null; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                Thread.sleep(50);
                Host.idle();
            } else if (next.getComponent().getClassName().equals(GpxFileImporterService.class.getName()))
                service = next;
        }
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and driven through create and startCommand (flags 0, start id 1).
        Robolectric.buildService(GpxFileImporterService.class, service).create().startCommand(0, 1);
        // Waits up to 300 × 50 ms = 15 s for the done broadcast.
        for (int i = 0; i < 300 && done[0] == null; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        // Unregistered so later broadcasts do not reach this test's array.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Null if no done broadcast arrived in time.
        return done[0];
    }

    /** Imports a GPX text as a new group through the importer service. */
    static void importGpx(String name, String gpx) throws InterruptedException {
        // Queues the import, then drives it and requires result=true.
        GpxFileImporterService.startPendingImport(RuntimeEnvironment.getApplication(), name, gpx);
        assertTrue(runImporter().getBooleanExtra("result", false));
    }

    static ObjectListFragment openTab(MapViewActivity activity) {
        activity.selectTab(1);
        Host.idle();
        // Tab 1 is the objects tab; the cast fails if another fragment is current.
        return (ObjectListFragment) activity.getAccessoryTabs().getCurrentFrag();
    }

    /** The row with this label, scrolled into view. */
    public static View row(ObjectListFragment f, String label) {
        ListView lv = f.getListView();
        for (int i = 0; i < lv.getCount(); i++)
            if (((ObjectListFragment.Item) lv.getItemAtPosition(i)).label.equals(label)) {
                lv.setSelection(i);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
            }
        // Null when no item has this label; swipeDeleteRemovesImportedGroup relies on this to
        // check a deletion.
        return null;
    }

    static NavigableListFragment openGroup(MapViewActivity activity, String label) {
        row(openTab(activity), label).findViewById(R.id.open_details).performClick();
        Host.idle();
        return (NavigableListFragment) activity.getAccessoryTabs().getCurrentFrag();
    }

    /** The row of the item with this name, scrolled into view. */
    static View itemRow(NavigableListFragment list, String name) {
        // A RecyclerView binds only the rows on screen, so each position is scrolled to before the
        // bound children are searched.
        RecyclerView rv = list.getView().findViewById(R.id.recyclerview);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (int c = 0; c < rv.getChildCount(); c++)
                if (((TextView) rv.getChildAt(c).findViewById(R.id.DESCRIPTION)).getText().toString().equals(name))
                    return rv.getChildAt(c);
        }
        return null;
    }

    static void contextMenu(View row, int choice) {
        // A tap on the row's layout opens a list dialog, and clickOnItem picks the entry by index.
        row.findViewById(R.id.layout_row).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        Host.idle();
    }

    /** Own position, as the location service reports it. */
    static void ownPosition(double lat, double lon) {
        // Sent on the LOCATION_SERVICE_PARCEL action with accuracy 5 and the current time, as the
        // location service reports a fix.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("LOCATION_SERVICE_PARCEL").putExtra("location", l));
        Host.idle();
    }

    /**
     * Three points 0.01° apart going north on longitude 25.5, one minute apart; lat 65.3 gives
     * 65.30, 65.31 and 65.32.
     */
    static Route route(String name, double lat) {
        List<Location> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(lat + i * 0.01);
            l.setLongitude(25.5);
            l.setTime(1700000000000L + i * 60000L);
            points.add(l);
        }
        return new Route(name, points);
    }

    /** Import menu, "small game areas": the list downloaded from the server, filtered by the search text. */
    static RecyclerView smallGameAreas(MapViewActivity activity, String search) throws Exception {
        // The stub server is started before the menu opens the page that fetches the list.
        StubServer.start();
        ImportActivityTest.importMenu(activity, R.id.import_small_game_area);
        View page = activity.getAccessoryTabs().getCurrentFrag().getView();
        RecyclerView areas = page.findViewById(R.id.rv_items);
        // Waits up to 200 × 50 ms = 10 s for the list to arrive before filtering.
        for (int i = 0; i < 200 && areas.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        ((TextView) page.findViewById(R.id.et_search)).setText(search);
        // Lets the filter apply before the caller counts children.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return areas;
    }

    @Test
    public void groupVisibilityIsKeptAfterRestart() {
        // Uses its own controller rather than start(), so it can destroy the screen mid-test and
        // then start a fresh one.
        ActivityController<MapViewActivity> controller = Host.startMap();
        Waypoint cabin = new Waypoint("Cabin", new GeoPoint(65.0, 25.5));
        cabin.setVisible(true);
        MapDatabase.peekInstance().saveMarker(cabin, 0);

        View markers = row(openTab(controller.get()), "Markers");
        // until a swipe, the row's layer with the checkbox and the details arrow draws above "Delete"
        assertTrue(markers.findViewById(R.id.bt_delete).getZ() <= ((View) markers.findViewById(R.id.chkVisible).getParent()).getZ());
        assertTrue(((CheckBox) markers.findViewById(R.id.chkVisible)).isChecked());
        // Unchecking the group hides its markers: the stored cabin becomes invisible.
        markers.findViewById(R.id.chkVisible).performClick();
        assertFalse(MapDatabase.peekInstance().getObject(cabin.getIndex(), MapDatabase.ObjectType.Marker).isVisible());

        // a restart: the activity goes, the process's memory starts afresh
        controller.pause().stop().destroy();
        // Resetting the static array to all true mimics a fresh process, so the unchecked box
        // after restart comes from stored state, not from memory.
        ObjectListFragment.groupChecked = new boolean[]{true, true, true, true};
        markers = row(openTab(start()), "Markers");
        assertFalse(((CheckBox) markers.findViewById(R.id.chkVisible)).isChecked());
    }

    @Test
    public void swipeDeleteRemovesImportedGroup() throws Exception {
        MapViewActivity activity = start();
        ObjectListFragment f = openTab(activity);
        importGpx("Lakes", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<wpt lat=\"65.1\" lon=\"25.4\"><name>Lake</name></wpt></gpx>");
        // The imported group's row is labelled "Markers Lakes".
        View lakes = row(f, "Markers Lakes");
        assertNotNull(lakes);

        // Delete is clicked directly; the swipe that reveals it is not simulated.
        lakes.findViewById(R.id.bt_delete).performClick();
        Host.idle();
        assertNull(row(f, "Markers Lakes"));
        // The imports list is also the assertion message, so a failure shows what remained.
        assertTrue(MapDatabase.peekInstance().getImports().toString(), !MapDatabase.peekInstance().getImports().toString().contains("Lakes"));
    }

    @Test
    public void selectedGroupsAreSharedAsOneGpx() throws Exception {
        MapViewActivity activity = start();
        MapDatabase db = MapDatabase.peekInstance();
        db.saveMarker(new Waypoint("Stand 7", new GeoPoint(65.2, 25.6)), 0);
        db.saveRoute(route("Trail", 65.3));
        ObjectListFragment f = openTab(activity);

        ((TextView) activity.findViewById(R.id.button_right)).performClick(); // Select
        row(f, "Markers").findViewById(R.id.radioSelected).performClick();
        row(f, "Routes").findViewById(R.id.radioSelected).performClick();
        ((TextView) activity.findViewById(R.id.button_left)).performClick(); // Share

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser that wraps the actual SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content provider with this authority.
        assertEquals("com.jorma.jahtikartta.provider", stream.getAuthority());
        // The shared file sits in the app directory under the URI's last path segment.
        File file = new File(MapApp.getInstance().getSession().getAppDirectory(), stream.getLastPathSegment());
        String gpx = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("version=\"1.1\""));
        assertTrue(gpx, gpx.contains("<name>Stand 7</name>"));
        assertTrue(gpx, gpx.contains("<name>Trail</name>"));
        // The middle point of route("Trail", 65.3) shows that track points are written.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"65.31\""));
    }

    @Test
    public void markerRowShowsOnMapAndNavigates() {
        MapViewActivity activity = start();
        ownPosition(65.0, 25.0);
        MapDatabase.peekInstance().saveMarker(new Waypoint("Stand 3", new GeoPoint(65.1, 25.0)), 0);
        NavigableListFragment list = openGroup(activity, "Markers");
        View r = itemRow(list, "Stand 3");
        // 0.1° due north: 0.1 × about 111.32 km per degree = 11.132 km, bearing N 0; a decimal
        // comma is normalised first.
        assertEquals("11.132km", ((TextView) r.findViewById(R.id.DISTANCE)).getText().toString().replace(',', '.'));
        assertEquals("N 0", ((TextView) r.findViewById(R.id.BEARING)).getText().toString());

        contextMenu(r, 1); // Show
        LatLng center = Host.map(activity).getCameraPosition().target;
        assertEquals(65.1, center.latitude, 1e-4);
        assertEquals(25.0, center.longitude, 1e-4);
        // After Show, the tab pane is hidden so the map is visible.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_asseccory_view).getVisibility());

        // Tab 1 is selected again to bring the list back for the Navigate choice.
        activity.selectTab(1);
        Host.idle();
        contextMenu(itemRow(list, "Stand 3"), 0); // Navigate
        assertEquals("Stand 3", MapApp.getInstance().getSession().getSettings().selectedItem.getName());
    }

    @Test
    public void itemDeletedBySwipeAndNewOneAdded() {
        MapViewActivity activity = start();
        Waypoint w = new Waypoint("Old stand", new GeoPoint(65.2, 25.0));
        MapDatabase.peekInstance().saveMarker(w, 0);
        NavigableListFragment list = openGroup(activity, "Markers");

        View row = itemRow(list, "Old stand");
        // Before a swipe, the Delete button must not draw above the row's layout.
        assertTrue(row.findViewById(R.id.bt_delete).getZ() <= row.findViewById(R.id.layout_row).getZ());
        row.findViewById(R.id.bt_delete).performClick();
        // The swiped item is gone from both the list and the database.
        assertNull(itemRow(list, "Old stand"));
        assertNull(MapDatabase.peekInstance().getObject(w.getIndex(), MapDatabase.ObjectType.Marker));

        ((TextView) list.getView().findViewById(R.id.button_right)).performClick(); // Add
        Host.idle();
        NavigablePageFragment page = (NavigablePageFragment) activity.getAccessoryTabs().getCurrentFrag();
        assertEquals(MapDatabase.ObjectType.Marker, page.getItemType());
        // A new item's page starts with id 0, as nothing has been saved yet.
        assertEquals(0, page.getItemId());
    }

    @Test
    public void smallGameAreaFromServerListIsImportedAsArea() throws Exception {
        // Pro is set before the screen starts, so the download is allowed.
        ImportActivityTest.pro();
        MapViewActivity activity = start();
        // "KII" matches "Kiiminki", so the filter ignores case; exactly one row is left.
        RecyclerView areas = smallGameAreas(activity, "KII");
        assertEquals(1, areas.getChildCount());
        assertEquals("Kiiminki", ((TextView) areas.getChildAt(0)).getText().toString());

        areas.getChildAt(0).performClick();
        assertTrue(runImporter().getBooleanExtra("result", false));
        // Clicking the area starts the importer; its success is followed by the "Import complete."
        // dialog.
        assertEquals("Import complete.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Back to the objects list, where the area appears in the Areas group.
        activity.getAccessoryTabs().getCurrentFrag().getView().findViewById(R.id.button_left).performClick(); // < Objects
        Host.idle();
        NavigableListFragment list = openGroup(activity, "Areas");
        assertNotNull(itemRow(list, "Kiiminki"));
    }

    @Test
    public void smallGameAreaPageLeftWhileLoadingLoadsItsListAgain() throws Exception {
        MapViewActivity activity = start();
        StubServer.start();
        openTab(activity);
        activity.findViewById(R.id.button_left).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.import_small_game_area).performClick();
        // Switching tabs before the list arrives removes the page's view.
        activity.selectTab(4);   // another tab before the list has come: the page's view goes
        // A real one-second sleep gives the pending request time to finish while the page has no
        // view.
        Thread.sleep(1000);
        Host.idle();
        activity.selectTab(1);   // back: the page loads the list again
        RecyclerView areas = activity.getAccessoryTabs().getCurrentFrag().getView().findViewById(R.id.rv_items);
        for (int i = 0; i < 200 && areas.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        // After returning, the page shows all three areas from the server.
        assertEquals(3, areas.getAdapter().getItemCount());
    }

    @Test
    public void smallGameAreaDownloadNeedsPro() throws Exception {
        MapViewActivity activity = start();
        RecyclerView areas = smallGameAreas(activity, "");
        // The empty search keeps all three areas.
        assertEquals(3, areas.getChildCount());
        areas.getChildAt(0).performClick();
        Host.idle();
        // Without pro, clicking an area shows the Error dialog, and the progress loader is left
        // invisible.
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_loader).getVisibility());
    }
}
