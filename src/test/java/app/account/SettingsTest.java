/*
 * Robolectric tests that each setting on the settings tab (tab 4) reaches the code that acts on
 * it. open() grants location permission, starts the map screen and keeps the SettingsFragment,
 * while click() and choose() flip a switch or set a list value. The tests cover map source, dark
 * style, cache size, orientation and coordinate formats, the GPS service and status pane, and
 * property boundaries behind pro. They also cover help and About, clearing the tile cache, and
 * moving the app's files to a second storage volume after the restart prompt. close() runs both
 * after each test and inside propertyBoundariesNeedPro, so it nulls controller to make the second
 * call do nothing.
 */
package app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.evbelor.util.StorageVolumes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.jorma.jahtikartta.R;
import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import app.areas.Waypoint;
import app.map.tiles.TileDirectory;
import app.map.tiles.TileWriter;

/** Tab 4: each preference reaches the code that acts on it; help, About, clear cache, storage move. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final MapApp app = MapApp.getInstance();
    private ActivityController<MapViewActivity> controller;
    private MapViewActivity activity;
    private SettingsFragment settings;

    @After
    public void close() {
        // The null check lets this run after a test that never opened the screen, or after an
        // earlier close().
        if (controller != null)
            controller.pause().stop().destroy();
        // Nulled so the @After call following a mid-test close() does not destroy the same
        // activity twice.
        controller = null;
    }

    private void open() {
        // Granted before the screen starts, so the location settings and the GPS pane run with
        // permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Host.startMap();
        activity = controller.get();
        activity.selectTab(4);
        Host.idle();
        // Tab 4 is the settings tab; the cast fails if another fragment is current.
        settings = (SettingsFragment) activity.getAccessoryTabs().getCurrentFrag();
    }

    private void click(String key) {
        // The key must name a two-state preference; otherwise the generic cast throws
        // ClassCastException.
        settings.<TwoStatePreference>findPreference(key).performClick();
        Host.idle();
    }

    private void choose(String key, String value) {
        // setValue stores the value directly, unlike a pick in the preference's dialog, which
        // first goes through its change listener.
        settings.<ListPreference>findPreference(key).setValue(value);
        Host.idle();
    }

    private GoogleMap map() {
        return Host.map(activity);
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view inside the dialog's layout; throws NullPointerException
        // if the dialog has none.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mapPreferencesReachTheMap() {
        open();
        GoogleMap map = map();
        click("keep_screen_on_preference");
        // The flag is tested with a bitmask, because the window carries other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        choose("map_source_preference", "3");
        assertEquals("© Kartverket", ((TextView) activity.findViewById(R.id.copyright)).getText().toString());
        choose("map_source_preference", "0");
        click("dark_mode_preference");
        assertNotNull(map.getMapStyle());
        // 200 in the setting means 200 MB: 200L << 20 = 209,715,200 bytes.
        settings.<SeekBarPreferenceCompat>findPreference("tile_cache_size_preference").setValue(200);
        Host.idle();
        assertEquals(200L << 20, TileWriter.getMaxCacheSize());

        // The camera keeps its target at zoom 13 with tilt 0 and bearing 45; after switching
        // orientation to "1" and back to "0", the bearing must return to 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(map.getCameraPosition().target, 13, 0, 45)));
        choose("map_orientation_preference", "1");
        choose("map_orientation_preference", "0");
        assertEquals(0f, map.getCameraPosition().bearing, 0f);

        Waypoint place = new Waypoint("place", new GeoPoint(65.5, 25.25));
        // With the default format, the latitude has six decimals.
        assertEquals("65.500000", place.getFieldText(R.string.key_latitude));
        choose("coordinate_system_preference", "1");
        // In format "1" (degrees and decimal minutes), 0.5° becomes 30 minutes: 65.5 →
        // 65°30.00000'.
        assertEquals("65°30.00000'", place.getFieldText(R.string.key_latitude));
        Waypoint west = new Waypoint("west", new GeoPoint(65.5, -0.25));
        // Here -0.25 becomes -0°15.00000', so the sign is kept even with zero whole degrees;
        // replace(',', '.') covers locales that use a decimal comma.
        assertEquals("-0°15.00000'", west.getFieldText(R.string.key_longitude).replace(',', '.'));
        choose("coordinate_system_preference", "2");
        // Format "2" (degrees, minutes, seconds): -0.25° → -0° 15' 0.000".
        assertEquals("-0° 15' 0.000\"", west.getFieldText(R.string.key_longitude).replace(',', '.'));
    }

    @Test
    public void locationPreferencesAndTheGpsStatusPane() {
        open();
        // Cleared so that getNextStartedService returns only the intents started by the two
        // clicks.
        shadowOf(app).clearStartedServices();
        click("enable_gps_preference");
        // The first toggle's service intent carries message 2 and the second carries message 1;
        // the default 0 would fail the check if the extra were missing.
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("message", 0));
        click("enable_gps_preference");
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("message", 0));

        click("background_navigation_preference");
        // The background navigation switch shows an explanation dialog with
        // background_location_message.
        assertEquals(app.getString(R.string.background_location_message), message(ShadowDialog.getLatestDialog()));

        click("show_gps_status_preference");
        // The status pane appears on tab 0 once the switch is on.
        activity.selectTab(0);
        Host.idle();
        View pane = activity.findViewById(R.id.fragment_gps_status);
        assertEquals(View.VISIBLE, pane.getVisibility());
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(app);
        // satUsed and satTotal are shown as "7/12".
        bus.sendBroadcast(new Intent("LOCATION_SERVICE_GPS_STATUS").putExtra("satUsed", 7).putExtra("satTotal", 12));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(65.0);
        fix.setLongitude(25.5);
        // The deprecated Date constructor takes the year minus 1900 and the local time zone, so
        // the pane shows the clock time 12:34:56 when it formats in that same zone.
        fix.setTime(new Date(2024 - 1900, 0, 1, 12, 34, 56).getTime());
        bus.sendBroadcast(new Intent("LOCATION_SERVICE_PARCEL").putExtra("location", fix));
        Host.idle();
        assertEquals("7/12", ((TextView) pane.findViewById(R.id.tvSatellites)).getText().toString());
        assertEquals("12:34:56", ((TextView) pane.findViewById(R.id.tvLastFix)).getText().toString());
        assertEquals("65.0, 25.5", ((TextView) pane.findViewById(R.id.tvLocation)).getText().toString());
    }

    @Test
    public void propertyBoundariesNeedPro() {
        open();
        // opening Settings starts no purchase
        assertNotEquals(app.getString(R.string.alert_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click("show_property_boundaries_preference");
        click("show_property_boundaries_preference");
        // Unpaid: switching them on starts the purchase, which ends in the store's error.
        assertEquals(app.getString(R.string.alert_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, map().getTileOverlays().size());

        // The screen is closed mid-test so the next one starts with pro; close() nulls controller,
        // so the @After call is harmless.
        close();
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("pro",
                new EntitlementInfo("all_in_1ys", new Date(), new Date(System.currentTimeMillis() + 86400000L)))));
        open();
        click("show_property_boundaries_preference");
        click("show_property_boundaries_preference");
        // With pro, after the same two clicks the boundaries overlay is the map's first tile
        // overlay.
        TileOverlay boundaries = map().getTileOverlays().get(0);
        // The boundaries overlay is drawn at z-index 1.
        assertEquals(1f, boundaries.getZIndex(), 0f);
        click("show_property_boundaries_preference");
        // The third click removes that same overlay object.
        assertFalse(map().getTileOverlays().contains(boundaries));
    }

    @Test
    public void helpAboutAndClearingTheTileCache() throws Exception {
        open();
        settings.findPreference("help_preference").performClick();
        // Help opens an ACTION_VIEW intent for the instructions web page.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://guide.example/instructions", help.getDataString());

        settings.findPreference("about_preference").performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // The About title includes the app name and its version string.
        assertEquals("About " + app.getString(R.string.app_name) + " 1.32.15", shadowOf(about).getTitle());
        assertEquals(View.GONE, about.findViewById(R.id.checkLicenseAgreement).getVisibility());
        about.findViewById(R.id.ok).performClick();
        assertFalse(about.isShowing());

        // A file in the tiles directory gives the clear action something to delete.
        File tile = new File(TileDirectory.getTilesDir(), "1/2/3.png");
        assertTrue(tile.getParentFile().mkdirs() && tile.createNewFile());
        // The cache size is set to 5 MB (5L << 20 bytes), so a summary of "0 MB" shows that
        // clearing reset the counter.
        TileWriter.setCurrentCacheSize(5L << 20);
        settings.findPreference("clear_tile_cache").performClick();
        Host.idle();
        // Clearing happens only after the confirmation's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(tile.exists());
        assertEquals(app.getString(R.string.max_cache_size_summary) + " 0 MB", settings.findPreference("tile_cache_size_preference").getSummary().toString());
    }

    @Test
    public void anotherStorageDirectoryGetsTheFilesAfterTheRestart() throws Exception {
        // A device with a second volume (Robolectric's context has one external files dir).
        String card = app.getExternalFilesDir(null).getPath();
        // The external files directory is added as volume 1; paths, labels, freeBytes and
        // totalBytes are parallel arrays indexed by volume, so the list gets 2 entries.
        StorageVolumes.paths = new String[] {StorageVolumes.paths[0], card};
        StorageVolumes.labels = new String[] {"Internal", "SD card"};
        // Each volume reports 1 GiB (1L << 30) free out of 4 GiB (1L << 32).
        StorageVolumes.freeBytes = new long[] {1L << 30, 1L << 30};
        StorageVolumes.totalBytes = new long[] {1L << 32, 1L << 32};
        open();
        String old = app.getSession().getAppDirectory();
        File tile = new File(TileDirectory.getTilesDir(), "1/2/3.png");
        assertTrue(tile.getParentFile().mkdirs() && tile.createNewFile());
        assertEquals(2, settings.<ListPreference>findPreference("storage_directory_preference").getEntries().length);

        // Choosing volume "1" shows the restart_needed dialog instead of moving the files at once.
        choose("storage_directory_preference", "1");
        assertEquals(app.getString(R.string.restart_needed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // OK restarts the process; the new process runs the session's start-up, which moves the files.
        app.getSession().setup();
        // Polls for up to 100000 idle rounds until the move's toast appears.
        for (int i = 0; i < 100000 && ShadowToast.getLatestToast() == null; i++)
            Host.idle();
        assertEquals("Moving files completed", ShadowToast.getTextOfLatestToast());
        // The new app directory is the card path plus "/Jahtikartta"; the tile is at the same
        // relative path there, and the old directory is gone.
        assertEquals(card + "/Jahtikartta", app.getSession().getAppDirectory());
        assertTrue(new File(card, "Jahtikartta/tiles/1/2/3.png").exists());
        assertFalse(new File(old).exists());
    }
}
