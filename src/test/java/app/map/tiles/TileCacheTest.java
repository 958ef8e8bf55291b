/*
 * Checks that lowering the tile cache size preference makes the map screen start the tile counter
 * service, and that the service deletes the oldest tiles and reports the remaining size to both
 * the session settings and the tile writer.
 */
package app.map.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.evbelor.jahtikartta.Host;
import com.evbelor.main.MapApp;
import com.evbelor.util.TileCounterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** The tile cache: the size setting starts the count, which trims the oldest tiles and reports the size. */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    @Test
    public void smallerCacheSizeDeletesTheOldestTilesAndReportsTheSize() throws Exception {
        MapApp app = MapApp.getInstance();
        Host.startMap();
        File[] tiles = new File[3];
        for (int i = 0; i < 3; i++) {
            tiles[i] = new File(TileDirectory.getTilesDir(), "Norway/9/" + i + "/1.png.tile");
            tiles[i].getParentFile().mkdirs();
            // Each tile is 400 << 10 = 409600 bytes, and each later tile is one minute newer, so
            // tiles[0] is the oldest.
            Files.write(tiles[i].toPath(), new byte[400 << 10]);
            tiles[i].setLastModified(1700000000000L + i * 60000L);
        }
        // Clears the services the start launched, so the next started service is the one the
        // preference change caused.
        shadowOf(app).clearStartedServices();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("tile_cache_size_preference", 1).commit();
        Host.idle();
        Intent count = shadowOf(app).getNextStartedService();
        assertEquals(TileCounterService.class.getName(), count.getComponent().getClassName());

        Robolectric.buildService(TileCounterService.class, count).create().startCommand(0, 1);
        // the count runs on the service's thread: wait (bounded, in real time), running what it posts
        for (long end = new Date().getTime() + 60_000; app.getSession().getSettings().currentCacheSize == 0 && new Date().getTime() < end; )
            Host.idle();
        assertFalse(tiles[0].exists());
        assertTrue(tiles[1].exists() && tiles[2].exists());
        // Two tiles of 409600 bytes remain, 819200 bytes in all.
        assertEquals(800 << 10, app.getSession().getSettings().currentCacheSize);
        assertEquals(800 << 10, TileWriter.getCurrentCacheSize());
    }
}
