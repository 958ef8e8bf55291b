/*
 * Checks GPX import end to end: a file or content URI shared with ImportActivity, a URL or area id
 * typed into the Objects tab's import menu, and a shared URL with a file name. Each test opens the
 * map through the Objects tab helpers, starts ImportActivity the way the system or the menu does,
 * lets the importer run, and then reads its dialog, the stored imports or the Objects list rows.
 * The typed imports need Pro, which pro() grants before the map starts; the Objects tab is ended
 * after each test.
 */
package com.evbelor.jahtikartta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evbelor.db.MapDatabase;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.areas.ObjectListFragment;
import app.areas.ObjectsTabTest;
import stubserver.StubServer;

/** GPX import: a file or content shared to the app, a URL or an area id typed in the Objects tab's import menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    @After
    public void endScreen() {
        // Ends the screens the Objects tab helper started, since the broadcast bus is shared by
        // the whole process.
        ObjectsTabTest.end();
    }

    /**
     * One waypoint and one track of two points, which the import reports as 1 marker and 1 route.
     */
    static final String TRIP = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
            + "<wpt lat=\"65.1\" lon=\"25.4\"><name>Lean-to</name></wpt>"
            + "<trk><name>Path</name><trkseg><trkpt lat=\"65.0\" lon=\"25.0\"/><trkpt lat=\"65.01\" lon=\"25.0\"/></trkseg></trk></gpx>";

    /** Opens ImportActivity as the system does for a shared GPX and runs the importer. */
    static ImportActivity shareToApp(Uri data) throws Exception {
        ObjectsTabTest.start();
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, data)).setup();
        // A null intent here fails the test before the activity is returned.
        Intent done = ObjectsTabTest.runImporter();
        assertNotNull(done);
        return controller.get();
    }

    /** Objects tab, left "Download": the import menu; returns the dialog its button opens. */
    public static AlertDialog importMenu(MapViewActivity activity, int button) {
        activity.selectTab(1);
        Host.idle();
        activity.findViewById(R.id.button_left).performClick();
        // The newest dialog is the import menu; after its button is clicked, the newest dialog is
        // whatever that button opens, an input dialog or, without Pro, an error.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(button).performClick();
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user has Pro: the billing stand-in's test-only entitlement, before the map starts. */
    public static void pro() {
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("pro",
                new EntitlementInfo("jahtikartta_pro", null, new Date(System.currentTimeMillis() + 86400000L)))));
    }

    /** Fills the import menu's dialog fields in order and presses OK; returns the ImportActivity it starts. */
    static ImportActivity confirm(MapViewActivity activity, AlertDialog dialog, String... fields) {
        List<EditText> inputs = new ArrayList<>();
        // Inputs are collected depth first in view order, which is the order the fields are filled
        // in; passing more fields than there are inputs throws.
        collect(dialog.getWindow().getDecorView(), inputs);
        for (int i = 0; i < fields.length; i++)
            inputs.get(i).setText(fields[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The OK button starts ImportActivity from the map screen; the test builds it from that
        // recorded intent because Robolectric does not launch started activities by itself.
        return Robolectric.buildActivity(ImportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static void collect(View view, List<EditText> inputs) {
        // Pre-order walk: a view is added before its children.
        if (view instanceof EditText)
            inputs.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), inputs);
    }

    @Test
    public void sharedFileIsImportedIntoItsGroup() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip.gpx");
        Files.write(file.toPath(), TRIP.getBytes(StandardCharsets.UTF_8));

        ImportActivity activity = shareToApp(Uri.fromFile(file));
        assertEquals("Imported 1 markers and 1 routes", ((TextView) activity.findViewById(R.id.text_imported)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import complete.", shadowOf(dialog).getMessage());
        String imports = MapDatabase.peekInstance().getImports().toString();
        // The import is stored under the file's name, with entries of type 1 and type 2.
        assertTrue(imports, imports.contains("Name=trip.gpx, ObjectId="));
        assertTrue(imports, imports.contains("Type=1") && imports.contains("Type=2"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Pressing OK on the completion dialog finishes the import screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedContentThatIsNoGpxFails() throws Exception {
        Uri content = Uri.parse("content://com.example.files/doc/7");
        // The content resolver returns a stream that is not GPX for this URI, so parsing fails and
        // the failure dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream("<html>not a map</html".getBytes(StandardCharsets.UTF_8)));

        shareToApp(content);
        assertEquals("Import failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void urlImportAsksForProFirst() {
        MapViewActivity activity = ObjectsTabTest.start();
        AlertDialog dialog = importMenu(activity, R.id.import_gpx);
        // Without pro(), the GPX URL button shows an error dialog and starts no ImportActivity.
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void urlTypedInImportMenuIsDownloadedIntoItsGroup() throws Exception {
        StubServer.start();
        pro();
        MapViewActivity activity = ObjectsTabTest.start();
        // as a browser copies an address: its space percent-encoded
        confirm(activity, importMenu(activity, R.id.import_gpx), "http://files.example/gpx/trip.gpx?from=my%20map", "Trip");
        assertTrue(ObjectsTabTest.runImporter().getBooleanExtra("result", false));

        ObjectListFragment list = (ObjectListFragment) activity.getAccessoryTabs().getCurrentFrag();
        assertNotNull(ObjectsTabTest.row(list, "Markers Trip"));
        assertNotNull(ObjectsTabTest.row(list, "Routes Trip"));
    }

    @Test
    public void urlSharedWithAFileNameIsSavedInTheAppDirectory() throws Exception {
        StubServer.start();
        ObjectsTabTest.start();
        Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://files.example/gpx/trip.gpx")).putExtra("filename", "shared.gpx")).setup();
        assertTrue(ObjectsTabTest.runImporter().getBooleanExtra("result", false));
        assertTrue(new File(MapApp.getInstance().getSession().getAppDirectory(), "shared.gpx").exists());
    }

    @Test
    public void areaIdImportFetchesTheAreaFromTheServer() throws Exception {
        StubServer.start();
        pro();
        MapViewActivity activity = ObjectsTabTest.start();
        confirm(activity, importMenu(activity, R.id.import_from_oma_riista), "1234567890");
        assertTrue(ObjectsTabTest.runImporter().getBooleanExtra("result", false));

        ObjectListFragment list = (ObjectListFragment) activity.getAccessoryTabs().getCurrentFrag();
        // The downloaded area is grouped under the id followed by .gpx, with its routes listed.
        assertNotNull(ObjectsTabTest.row(list, "Routes 1234567890.gpx"));
    }
}
