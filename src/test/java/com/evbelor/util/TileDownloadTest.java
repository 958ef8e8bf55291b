/*
 * Exercises the offline tile download end to end under Robolectric. start() runs first and starts
 * the stub server and sets the map source preference to "3". open() starts the map activity, with
 * or without a "tiles" entitlement, and fills the activity and map fields that every later step
 * uses. tileButton() and selectAreaAndConfirm() then click through the long-tap menu and the area
 * and zoom dialogs, and hand the started service intent to a service built by hand. That service
 * works on its own threads, so await() keeps turning the main looper until cached() finds the
 * expected tile files under the Norway folder.
 */
package com.evbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.map.tiles.TileDirectory;
import stubserver.StubServer;

/** Offline area download: long press, area selection, zoom dialog, the service fetching every tile of the area. */
@RunWith(RobolectricTestRunner.class)
public class TileDownloadTest {

    /**
     * The application singleton. Its shadow records started services, which the tests clear and
     * inspect.
     */
    private final MapApp app = MapApp.getInstance();
    private MapViewActivity activity;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        StubServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_source_preference", "3").commit();
    }

    /**
     * A customer info with a "tiles" entitlement is installed only when entitled is true.
     * Otherwise the purchases state is left as it was.
     */
    private void open(boolean entitled) {
        if (entitled)
            Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("tiles",
                    new EntitlementInfo("tile_downloader", new Date(), null))));
        activity = Host.startMap().get();
        map = Host.map(activity);
        // Puts the camera at 60.0 N, 10.0 E, zoom 9. The selected area's first corner and the
        // expected tile count both depend on this position.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(60.0, 10.0), 9, 0, 0)));
        Host.idle();
        // Clearing here means a later getNextStartedService sees only a service that the test
        // itself triggered, not one started while the map was opening.
        shadowOf(app).clearStartedServices();
    }

    /** Long press on the map, then the long-tap menu's tile button. */
    private Button tileButton() {
        View v = activity.findViewById(R.id.mapview);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Keeps the finger down for the long-press timeout plus 100 ms of main-looper time, so the
        // view's long-press handling fires before the up event arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        Host.idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.load_map_tiles);
    }

    /**
     * Idles after the click so its follow-up dialog or service start exists before the caller
     * looks for it.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Selects the area from the map centre to (59.5, 11.0), confirms the zoom dialog; returns its tile count. */
    private int selectAreaAndConfirm() {
        tileButton().performClick();
        Host.idle();
        ok(ShadowDialog.getLatestDialog());                         // the intro
        activity.findViewById(R.id.button_add).performClick();    // first corner: the map centre
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(59.5, 11.0)));   // the second follows the centre
        Host.idle();
        // This button ends the area selection. The zoom dialog it opens becomes the latest dialog.
        activity.findViewById(R.id.button_tracker_menu).performClick();
        Host.idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        String count = ((TextView) zoom.findViewById(R.id.txt_tiles)).getText().toString();
        // The text must read exactly "Tiles to download: N.", so stripping the non-digits below
        // gives N. For example, "Tiles to download: 12." gives 12.
        assertTrue(count, count.matches("Tiles to download: \\d+\\."));
        ok(zoom);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(TileDownloaderService.class.getName(), download.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the recorded intent is fed to a
        // service built here, with flags 0 and start id 1.
        Robolectric.buildService(TileDownloaderService.class, download).create().startCommand(0, 1);
        return Integer.parseInt(count.replaceAll("\\D", ""));
    }

    /** Waits (bounded, in real time) for the service's threads, running what they post to the main looper. */
    private static boolean await(BooleanSupplier done) {
        // Uses wall-clock time because the service works on real threads, not on looper time.
        // After 120 s it stops and returns the last check, so a stall fails the test instead of
        // hanging it.
        long end = new Date().getTime() + 120_000;
        while (!done.getAsBoolean() && new Date().getTime() < end) {
            // Each pass runs 100 ms of main-looper work, including anything the service threads
            // posted.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.yield();
        }
        return done.getAsBoolean();
    }

    private static long cached() {
        // Counts the regular files at any depth under the Norway folder. A folder that does not
        // exist yet makes Files.walk throw, and that counts as 0.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(TileDirectory.getTilesDir(), "Norway").toPath())) {
            return files.filter(Files::isRegularFile).count();
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void withoutTheFeatureTheButtonAsksForThePurchase() {
        open(false);
        tileButton().performClick();
        Host.idle();
        // Without the entitlement the button shows an alert titled with the error string, and no
        // service is started.
        assertEquals(app.getString(R.string.alert_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutANetworkTheButtonSaysSo() {
        open(true);
        // With no active network info the app sees no connection, and it answers with a toast
        // rather than a dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tileButton().performClick();
        Host.idle();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectedAreaIsDownloadedWithProgress() {
        open(true);
        int count = selectAreaAndConfirm();     // the current zoom (9) only
        // Longitude 10 to 11 at zoom 9 already spans columns 270 and 271 (512 columns, each 0.703°
        // wide). The assertion expects at least two rows as well.
        assertTrue(count >= 4);
        // Passes only when the file count matches the dialog's count exactly and the service has
        // stopped, so one missing or extra tile fails the test.
        assertTrue(await(() -> cached() == count && !TileDownloaderService.isRunning()));
        assertTrue(((TextView) activity.findViewById(R.id.status)).getText().toString().startsWith("Map tile loading "));
    }

    @Test
    public void theSameButtonCancelsARunningDownload() {
        open(true);
        // A wide zoom range keeps the download running long enough to still be active when the
        // cancel comes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tile_max_zoom_pref", "5").commit();  // zooms 1-16
        int count = selectAreaAndConfirm();
        assertTrue(await(() -> cached() > 0));
        // While a download is running, the same menu button carries the cancel label.
        Button cancel = tileButton();
        assertEquals(app.getString(R.string.cancel_map_tile_loading), cancel.getText().toString());
        cancel.performClick();
        assertTrue(await(() -> !TileDownloaderService.isRunning()));
        // Fewer than a tenth of the planned tiles shows the cancel stopped the download early. For
        // example, a planned 50,000 must end below 5,000 files.
        assertTrue(cached() < count / 10);
    }

    @Test
    public void tilesThatKeepFailingEndTheDownload() {
        // the terrain source has no tile server, so every tile fails, as offline
        TileDownloaderService.startDownload(app, "0", new LatLng(60.0, 10.0), new LatLng(59.9, 10.1), 9, 9);
        // open() is not used here. The download is started directly with source "0", for a 0.1°
        // square at zoom 9 only, and the test passes once the service has left the foreground.
        TileDownloaderService service = Robolectric.buildService(TileDownloaderService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(await(() -> shadowOf(service).isForegroundStopped()));
    }
}
