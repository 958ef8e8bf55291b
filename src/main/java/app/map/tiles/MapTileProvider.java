/*
 * Serves 512-pixel map tiles, taking each from a per-source file cache when one exists and
 * otherwise building it from the four tiles of the next zoom level, fetched in parallel over HTTP.
 * getTile drives the path: it checks the cache file, then calls downloadTile. downloadTile fans
 * out to downloadQuadrant through the four fetch helpers, stitches the results onto one canvas,
 * encodes PNG and hands the bytes to the cache writer. When inversion is on, bytes from either
 * path are decoded, color-inverted and re-encoded as JPEG before being wrapped in a Tile, while
 * the cached bytes stay uninverted. A static weak Context, set by every constructor, supplies the
 * resources for that step.
 */
package app.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.evbelor.jahtikarttalibrary.TrackerLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Loads map tiles from the network or from the tile cache.
 */
public class MapTileProvider implements TileProvider {

    private final String TAG = MapTileProvider.class.getSimpleName();

    /**
     * Pixel size reported in each Tile; both factory methods pass 512, which matches the canvas
     * that downloadTile builds.
     */
    private final int width, height;
    final TileSource source;
    final TileWriter cache;
    final NetworkHolder network;
    /**
     * Read on every getTile call, so toggling it affects tiles fetched afterwards, including ones
     * served from the cache.
     */
    private boolean inverted;
    private ColorFilter colorFilter = null;

    /**
     * Shared by all instances and overwritten by each constructor, so the most recently built
     * provider's context wins; being weak, it can yield null once that context is collected.
     */
    static private WeakReference contextRef;

    public MapTileProvider(Context context, String preset, int width, int height) {
        this.width = width;
        this.height = height;
        // Unknown or non-numeric preset keys resolve to entry 0 inside PresetTileSource.getPreset.
        this.source = PresetTileSource.createSource(preset);

        this.cache = new TileWriter(context);
        this.network = new NetworkHolder(context);
        // Must happen before any inversion, since invertJpegBytes reads resources through
        // getContext.
        setContext(context);
    }

    public MapTileProvider(Context context, PresetTileSource source, int width, int height) {
        this.width = width;
        this.height = height;
        this.source = source;

        this.cache = new TileWriter(context);
        this.network = new NetworkHolder(context);
        setContext(context);
    }

    /**
     * Presets with a mapType are drawn by the map's own map type, not by tiles, so this returns
     * null and callers must handle null. With a null map, such presets still get a provider, but
     * it has no URL template.
     */
    public static TileProvider createFromSourceId(Context context, GoogleMap map, String id) {
        // getPreset maps unknown or out-of-range ids to entry 0, which carries a map type, so with
        // a map present such an id switches the map to terrain and returns null.
        TileSourceInfo presetTileSource = PresetTileSource.getPreset(id);
        if (map!=null && presetTileSource != null) {
            Integer mapType = presetTileSource.mapType;
            if (mapType!=null) {
                map.setMapType(mapType);
                return null;
            }
        }
        return new MapTileProvider(context, id, 512, 512);
    }

    public static TileProvider create(Context context, PresetTileSource source) {
        return new MapTileProvider(context, source, 512, 512);
    }

    protected static Context getContext() {
        if (contextRef==null) {
            return null;
        }
        return (Context) contextRef.get();
    }

    /**
     * Standard 4x5 color matrix: red, green and blue each become 255 minus themselves and alpha is
     * kept, so a channel value of 200 becomes 55.
     */
    final static float INVERT_MATRIX[] = { -1.0f, 0    , 0    , 0 , 255,
                                           0    , -1.0f, 0    , 0 , 255,
                                           0    , 0    , -1.0f, 0 , 255,
                                           0    , 0    , 0    , 1 ,   0 };
    public final static ColorFilter INVERT_FILTER = new ColorMatrixColorFilter(INVERT_MATRIX);

    /**
     * Checks the cache first, then the network. Returns null when the download yields nothing and
     * NO_TILE on any other exception. TileDownloadQueue fails both, so failed downloads are
     * retried.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        TileCoord coord = new TileCoord(zoom, x, y);
        try {
            byte[] data;
            // Same path as tileFile: the tiles directory plus the source's layer/z/x/y path and
            // extension, with .tile appended, for example layer/11/6/10.png.tile for a preset
            // source.
            File file = new File(TileDirectory.getTilesDir(), source.tilePath(coord) + ".tile");
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    int size = fis.available();
                    data = new byte[size];
                    fis.read(data);
                    if (this.inverted) data = invertJpegBytes(data);
                    return new Tile(this.width, this.height, data);
                } catch (IOException e) {
                    TrackerLog.debug(TAG, "Error reading file " + coord);
                    // An unreadable cache file is deleted and the tile falls through to a fresh
                    // download.
                    file.delete();
                }
            }
            data = downloadTile(coord);
            if (data == null) return null;
            if (this.inverted) data = invertJpegBytes(data);
            return new Tile(this.width, this.height, data);
        } catch(Exception e) {
            TrackerLog.debug(TAG, "Error getting tile: " + coord + " : " + e);
            return TileProvider.NO_TILE;
        }
    }

    /**
     * Needs getContext to be non-null. If the bytes cannot be decoded, the resulting exception is
     * caught by getTile, which returns NO_TILE. Re-encoding as JPEG at quality 100 drops any
     * transparency the source image had.
     */
    byte[] invertJpegBytes(byte[] data) {
        BitmapDrawable bitmapDraw = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
        Bitmap     imageorg = bitmapDraw.getBitmap();
        Bitmap     imageout = invertBitmap(imageorg);
        ByteArrayOutputStream  output = new ByteArrayOutputStream();
        imageout.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }

    /**
     * Returns the same cache file path that getTile checks for this coord.
     */
    public File tileFile(TileCoord coord) {
        return new File(TileDirectory.getTilesDir(), source.tilePath(coord) + ".tile");
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves src unchanged.
     */
    public Bitmap invertBitmap(Bitmap src) {

        Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        //draw the original bitmap through the inverting color filter into bmOut
        Canvas can = new Canvas(bmOut) ;
        Paint cPaint = new Paint() ;
        cPaint.setColorFilter(INVERT_FILTER) ;
        can.drawBitmap(src, 0, 0, cPaint) ;

        return bmOut;
    }

    /**
     * Returns PNG bytes of the stitched 512x512 tile, or null if any quadrant is missing or
     * anything throws; the cache is written only on full success. With no executor given, the four
     * futures run on the common fork-join pool.
     */
    public byte[] downloadTile(TileCoord coord){
        // Fetch the four tiles of the next zoom level that cover this tile
        try {
            CompletableFuture<Bitmap> topLeftFuture = CompletableFuture.supplyAsync(() -> fetchTopLeft(coord));
            CompletableFuture<Bitmap> topRightFuture = CompletableFuture.supplyAsync(() -> fetchTopRight(coord));
            CompletableFuture<Bitmap> bottomLeftFuture = CompletableFuture.supplyAsync(() -> fetchBottomLeft(coord));
            CompletableFuture<Bitmap> bottomRightFuture = CompletableFuture.supplyAsync(() -> fetchBottomRight(coord));

            // Wait for all futures to complete
            CompletableFuture.allOf(topLeftFuture, topRightFuture, bottomLeftFuture, bottomRightFuture).join();

            // Retrieve the bitmaps from the completed futures
            Bitmap topLeftBitmap = topLeftFuture.get();
            // The first missing quadrant aborts the whole tile, so a partial image is never cached
            // or returned.
            if (topLeftBitmap == null) return null;

            Bitmap topRightBitmap = topRightFuture.get();
            if (topRightBitmap == null) return null;

            Bitmap bottomLeftBitmap = bottomLeftFuture.get();
            if (bottomLeftBitmap == null) return null;

            Bitmap bottomRightBitmap = bottomRightFuture.get();
            if (bottomRightBitmap == null) return null;

            // Assemble the four bitmaps into a single bitmap
            Bitmap combinedBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combinedBitmap);
            // Draw each bitmap onto the canvas at the appropriate position
            // (top-left, top-right, bottom-left, bottom-right)
            canvas.drawBitmap(topLeftBitmap, 0, 0, null);
            // These offsets assume each child is 256 pixels, so the four children fill the 512
            // canvas exactly.
            canvas.drawBitmap(topRightBitmap, 256, 0, null);
            canvas.drawBitmap(bottomLeftBitmap, 0, 256, null);
            canvas.drawBitmap(bottomRightBitmap, 256, 256, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 10 does not degrade the image.
            combinedBitmap.compress(Bitmap.CompressFormat.PNG, 10, os);
            byte[] byteArray = os.toByteArray();
            // The cache writer takes a stream, so the encoded bytes are rewrapped; the same array
            // is then returned to getTile.
            ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
            // Write the combined bitmap to the cache
            cache.writeTile(source, coord, bis);

            return byteArray;
        } catch (Throwable ex) {
            TrackerLog.debug(TAG, "Error downloading MapTile: " + coord.toString()+" "+ex.getMessage());
            return null;
        }
    }

    private Bitmap fetchTopLeft(TileCoord coord) {
        return downloadQuadrant(coord, 0, 0);
    }

    private Bitmap fetchTopRight(TileCoord coord) {
        return downloadQuadrant(coord, 1, 0);
    }

    private Bitmap fetchBottomLeft(TileCoord coord) {
        return downloadQuadrant(coord, 0, 1);
    }

    private Bitmap fetchBottomRight(TileCoord coord) {
        return downloadQuadrant(coord, 1, 1);
    }

    private Bitmap downloadQuadrant(TileCoord coord, int dx, int dy) {
        // Child coordinates at the next zoom double the parent's and add the offset: parent x 3, y
        // 5, zoom 10 with dx 1, dy 0 gives x 7, y 10, zoom 11.
        TileCoord subCoord = new TileCoord(coord.getZoom()+1, coord.getX()*2+dx, coord.getY()*2+dy);

        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            String url = source.buildUrl(subCoord);
            // An empty URL, as produced by a source with no template, yields no tile without
            // opening a connection.
            if (TextUtils.isEmpty(url))return null;

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(true);
            conn.setRequestProperty("User-Agent", "jahtikartta");
            if (source.getAuthorization()!=null) conn.setRequestProperty("Authorization", source.getAuthorization());
            conn.setConnectTimeout(5 * 1000);
            try {
                conn.connect();
            } catch (SocketTimeoutException ex) {
                TrackerLog.debug(TAG, "Error downloading MapTile: " + subCoord + " : " + ex);
                return null;
            }
            // Any status other than 200, including other 2xx codes, counts as a missing quadrant.
            if (conn.getResponseCode() != 200) {
                TrackerLog.warn(TAG, "Problem downloading MapTile: " + subCoord + " HTTP response: " + conn.getResponseMessage());
                return null;
            } else {
                is = conn.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                os = new BufferedOutputStream(byteArrayOutputStream, 8192);
                IoUtils.copyStream(is, os);
                os.flush();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // The body is buffered fully in memory; decodeByteArray returns null for
                // undecodable data, which also marks the quadrant as missing.
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        } catch (UnknownHostException ex) {
            TrackerLog.warn(TAG, "UnknownHostException downloading MapTile: " + subCoord + " : " + ex);
        } catch (FileNotFoundException ex) {
            TrackerLog.warn(TAG, "Tile not found: " + subCoord + " : " + ex);
        } catch (IOException ex) {
            TrackerLog.warn(TAG, "IOException downloading MapTile: " + subCoord + " : " + ex);
        } catch (Throwable ex) {
            TrackerLog.debug(TAG, "Error downloading MapTile: " + subCoord + " : " + ex);
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(os);
            // Any exception from disconnect is ignored, which also covers conn still being null
            // when building or opening the URL failed.
            try {
                conn.disconnect();
            } catch (Exception ex) {}
        }
        return null;
    }

    /**
     * Static and synchronized, so all providers share the one reference.
     */
    public static synchronized void setContext(Context context) {
        MapTileProvider.contextRef = new WeakReference(context);
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
