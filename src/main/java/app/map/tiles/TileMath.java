package app.map.tiles;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/**
 * Multiple conversions between geographic coordinates, the pixel-Coordinate system and
 * the tile-based system of a map.
 */
public abstract class TileMath {

    protected static int tileSize = 256;

    static private double clamp(double x, double minValue, double maxValue) {
        return Math.min(Math.max(x, minValue), maxValue);
    }

    /**
     * Get the Size of a Map at the given zoom level.
     */
    public static int mapSizeAtZoom(int zoom) {
        // Doubles per level: zoom 0 gives 256 and zoom 3 gives 2048. Above zoom 22 the int
        // overflows.
        return (tileSize << zoom);
    }

    /**
     * Converts pixel coordinates at the given zoom to a geo point,
     * reusing {@code geoPoint} when one is given.
     */
    public static GeoPoint toLatLon(int wx, int wy, int zoom, GeoPoint geoPoint) {
        final GeoPoint out = geoPoint != null ? geoPoint : new GeoPoint(0, 0);

        final double mapSize = mapSizeAtZoom(zoom);
        // Clamping to [0, mapSize-1] maps the far edge one pixel in, so a bottom tile's (y+1)*256
        // still converts.
        final double x = (clamp(wx, 0, mapSize - 1) / mapSize - 0.5);
        final double y = 0.5 - (clamp(wy, 0, mapSize - 1) / mapSize);

        // Inverse spherical Mercator: y = 0.5 gives about 85.0511°.
        final double lat = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        final double lon = 360 * x;

        // Degrees are stored as microdegrees, truncated toward zero.
        out.setLatitudeE6((int)(lat * 1E6));
        out.setLongitudeE6((int)(lon * 1E6));

        return out;
    }

    /**
     * Gives the tile's top-left pixel: tile (2, 3) maps to (512, 768).
     */
    public static Point tileToPixel(int tileX, int tileY, Point point) {
        final Point out = point != null ? point : new Point();

        out.x = tileSize * tileX;
        out.y = tileSize * tileY;
        return out;
    }

}
