/*
 * Draws a single straight polyline on a Google map between an origin and a destination point, and
 * reports the distance and bearing between them. Each setter stores its point and calls
 * updateLine, which draws nothing until both points are set. The polyline is created on the first
 * draw and then reused by moving its points. clear removes the polyline and forgets the origin but
 * keeps the destination, so a later setOrigin draws to that same destination again.
 */
package app.areas;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import org.osmdroid.util.GeoPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapLineOverlay {
    /**
     * Held weakly, so the overlay does not keep the map alive; updateLine reads it back through
     * get() and casts it to GoogleMap.
     */
    private WeakReference map;
    private Polyline line;
    private GeoPoint origin;
    private GeoPoint destination;
    int color;
    private boolean visible;

    public MapLineOverlay(GoogleMap map, int color) {
        this.color = color;
        this.map = new WeakReference(map);
        this.visible = true;
    }

    /**
     * Rebuilds the point list on every call, adds the polyline to the map on first use, and then
     * only replaces its points.
     */
    private void updateLine() {
        if (origin == null || destination == null) return;
        if (line != null && !visible) {
            this.clear();
            return;
        }

        List<LatLng> pts = new ArrayList<>();
        // Destination goes first and origin second, so the polyline runs from destination to
        // origin.
        pts.add(new LatLng(destination.getLatitude(), destination.getLongitude()));
        if (origin != null)
            pts.add(new LatLng(origin.getLatitude(), origin.getLongitude()));
        if (!visible) return;
        if (line == null) {
            // Created lazily with width 10, z-index 2 and the colour passed to the constructor.
            line =
                    ((GoogleMap) map.get()).addPolyline(
                            new PolylineOptions().width(
                                    10.0F).zIndex(2.0F).
                                    color(color));
        }
        line.setPoints(pts);
    }

    /**
     * The result is cast to int, which drops any fractional part.
     */
    public int getDistance() {
        if (origin != null && destination != null) {
            return (int) destination.distanceTo(origin);
        }
        return -1;
    }

    /**
     * Returns -1 when either point is missing. The bearing is taken from origin toward
     * destination.
     */
    public int getBearing() {
        if (origin != null && destination != null) {
            return (int) origin.bearingTo(destination);
        }
        return -1;
    }

    public void setDestination(GeoPoint destination) {
        this.destination = destination;
        updateLine();
    }

    public void setOrigin(GeoPoint origin) {
        this.origin = origin;
        updateLine();
    }


    /**
     * Clears origin and line but not destination or colour; because line is null afterwards, the
     * next complete update adds a new polyline.
     */
    public void clear() {
        if (line != null) {
            line.remove();
        }
        origin = null;
        line = null;

    }


}
