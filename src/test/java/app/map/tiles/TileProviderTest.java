/*
 * Checks the map's tile overlays against a local stub server: picking a source in the map source
 * dialog puts a tile overlay on a blank map, dark mode inverts tile colors, and the satellite
 * choice drops the overlay for the map's own hybrid type. Tiles fetched once are written to the
 * tile directory and read back from there later, Pro users get a second, higher overlay of
 * property boundaries, and WMS URLs keep ASCII digits under any default locale.
 */
package app.map.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import stubserver.StubServer;

/** Map tiles from the sources' servers (the stub server here): source choice, dark mode, cache, boundaries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProviderTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /**
     * Every tile the providers return here is 512 pixels wide; decoding it gives a bitmap whose
     * pixels the tests compare with the stub server's colors.
     */
    static Bitmap bitmap(Tile tile) {
        assertEquals(512, tile.width);
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
    }

    @Test
    public void chosenSourceGivesItsTilesAndDarkModeInvertsThem() {
        MapViewActivity activity = Host.startMap().get();
        GoogleMap map = Host.map(activity);
        activity.showMapSourceDialog();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);   // Sweden
        Host.idle();
        // A chosen tile source sets the map type to none, so only its overlay shows.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        prefs.edit().putBoolean("dark_mode_preference", true).commit();
        Host.idle();
        // tiles.example: {z}/{x}/{y}; the top-left quarter of tile z1 (0,0) is z2 (0,0)
        int dark = bitmap(map.getTileOverlays().get(0).getTileProvider().getTile(0, 0, 1)).getPixel(10, 10);
        int light = StubServer.tileColor(2, 0, 0);
        // Each channel of the dark pixel is 255 minus the light one, within 2; a red of 200, for
        // example, becomes 55.
        assertEquals(255 - Color.red(light), Color.red(dark), 2);
        assertEquals(255 - Color.green(light), Color.green(dark), 2);
        assertEquals(255 - Color.blue(light), Color.blue(dark), 2);

        activity.showMapSourceDialog();
        assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());   // the stored choice
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);   // Satellite: the map's own type
        Host.idle();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(0, map.getTileOverlays().size());
    }

    @Test
    public void tileComesFromTheServerThenFromTheCache() throws Exception {
        prefs.edit().putString("map_source_preference", "3").commit();   // Norway
        GoogleMap map = Host.map(Host.startMap().get());
        // Asks for z2 tile (1,1), which covers z3 columns 2 and 3 and rows 2 and 3; pixel (300,10)
        // lies in the top-right quarter, column 3 row 2, whose color is asked for with 2 before 3.
        Tile tile = map.getTileOverlays().get(0).getTileProvider().getTile(1, 1, 2);
        Bitmap bitmap = bitmap(tile);
        // four z3 tiles joined; Norway's template is {z}/{y}/{x}
        assertEquals(StubServer.tileColor(3, 2, 2), bitmap.getPixel(10, 10));
        assertEquals(StubServer.tileColor(3, 2, 3), bitmap.getPixel(300, 10));
        assertEquals(StubServer.tileColor(3, 3, 2), bitmap.getPixel(10, 300));
        assertEquals(StubServer.tileColor(3, 3, 3), bitmap.getPixel(300, 300));

        File cached = new File(TileDirectory.getTilesDir(), "Norway/2/1/1.png.tile");
        assertArrayEquals(tile.data, Files.readAllBytes(cached.toPath()));
        // Overwrites the cached file with three bytes; getting the same tile again returns exactly
        // these, so the second request is served from the cache and not from the server.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, map.getTileOverlays().get(0).getTileProvider().getTile(1, 1, 2).data);
    }

    @Test
    public void proGetsPropertyBoundariesFromTheirServer() {
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("pro",
                new EntitlementInfo("all_in_1ys", new Date(), new Date(System.currentTimeMillis() + 86400000L)))));
        GoogleMap map = Host.map(Host.startMap().get());
        // the customer info comes after the map is ready: the next source change adds the boundaries
        prefs.edit().putString("map_source_preference", "1").commit();
        Host.idle();
        // The source overlay comes first and the boundaries second, drawn above it at z-index 1.
        assertEquals(2, map.getTileOverlays().size());
        TileOverlay borders = map.getTileOverlays().get(1);
        assertEquals(1f, borders.getZIndex(), 0f);
        // The top-left z5 tile under z4 tile (3,4) is column 6, row 8; its color is asked for with
        // 8 before 6, while the cache path below is laid out as z/x/y.
        assertEquals(StubServer.tileColor(5, 8, 6), bitmap(borders.getTileProvider().getTile(3, 4, 4)).getPixel(10, 10));
        assertTrue(new File(TileDirectory.getTilesDir(), "borders/4/3/4.png.tile").isFile());
    }

    @Test
    public void wmsRequestGivesItsSizeInAsciiDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            String url = new WmsTileSource("wms", new String[] {"https://tiles.example:8088/wms?"}).buildUrl(new TileCoord(1, 0, 0));
            // Under an Arabic (Egypt) default locale, locale-sensitive number formatting writes
            // Arabic-Indic digits; the URL must still carry 256 in ASCII.
            assertTrue(url, url.contains("&WIDTH=256&HEIGHT=256&"));
        } finally {
            // Restores the default locale so later tests run in their usual locale.
            Locale.setDefault(locale);
        }
    }
}
