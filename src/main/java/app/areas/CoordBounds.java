/*
 * Holds a rectangular map area as four integer microdegree limits and answers inclusive
 * point-in-box tests for raw microdegree pairs or osmdroid GeoPoints. It can be built from ints,
 * from degrees scaled by one million, or from a Google Maps LatLngBounds, and it can be converted
 * to an android Rect through MapDatabase.encodeOffset.
 */
package app.areas;

import android.graphics.Rect;

import com.google.android.gms.maps.model.LatLngBounds;
import com.evbelor.db.MapDatabase;
import org.osmdroid.util.GeoPoint;

// Bounds in microdegrees: top/bottom are latitudes, left/right are longitudes
public class CoordBounds {
    protected   final int       top;
    protected   final int       left;
    protected   final int       bottom;
    protected   final int       right;

    public CoordBounds(int top, int left, int bottom, int right) {
        this.top        = top;
        this.left       = left;
        this.bottom     = bottom;
        this.right      = right;
    }

    /**
     * The southwest corner fills top and left and the northeast corner fills bottom and right, so
     * top holds the smaller latitude; for example southwest 60.1 and northeast 60.2 give top
     * 60100000 and bottom 60200000, which is the order contains needs.
     */
    public CoordBounds(LatLngBounds gBounds) {
        bottom  = (int) (gBounds.northeast.latitude * 1E6);
        right   = (int) (gBounds.northeast.longitude * 1E6);
        top     = (int) (gBounds.southwest.latitude * 1E6);
        left    = (int) (gBounds.southwest.longitude * 1E6);
    }

    /**
     * The int cast truncates toward zero instead of rounding, so 24.9999999 degrees becomes
     * 24999999.
     */
    public CoordBounds(double top, double left, double bottom, double right) {
        this.top        = (int) (top * 1E6);
        this.left       = (int) (left * 1E6);
        this.bottom     = (int) (bottom * 1E6);
        this.right      = (int) (right * 1E6);
    }

    /**
     * Every comparison is inclusive, so a point exactly on an edge counts as inside; when left is
     * greater than right, no longitude can pass and nothing is contained.
     */
    public boolean contains(int latitude, int longitude) {
        return (top <= latitude
                && latitude <= bottom
                && left <= longitude
                && longitude <= right);
    }

    public boolean containsPoint(GeoPoint point) {
        return (top <= point.getLatitudeE6()
                && point.getLatitudeE6() <= bottom
                && left <= point.getLongitudeE6()
                && point.getLongitudeE6() <= right);
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    /**
     * Each limit passes through MapDatabase.encodeOffset, so the Rect holds encoded values rather
     * than microdegrees, with longitudes on its horizontal edges and latitudes on its vertical
     * ones.
     */
    public Rect toRect() {
        Rect rect = new Rect();
        rect.set(MapDatabase.encodeOffset(left), MapDatabase.encodeOffset(top), MapDatabase.encodeOffset(right), MapDatabase.encodeOffset(bottom));
        return rect;
    }

    @Override
    public String toString() {
        return (new StringBuffer()).append("N:").append(top).append("; E:").append(left).append("; S:").append(bottom).append("; W:").append(right).toString();
    }
}
