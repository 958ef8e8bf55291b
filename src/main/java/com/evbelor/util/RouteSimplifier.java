/*
 * Reduces a route's point list with the Douglas-Peucker algorithm, keeping each gap-separated
 * segment separate. simplify() splits the points with Route.splitSegments, simplifies each segment
 * through simplifyPath, and joins the results with a marker Location at (-180, -180) between
 * segments. simplifyPath marks the first and last points as kept, and douglasPeucker recursively
 * keeps the point farthest from each chord while that distance exceeds the limit. Distances come
 * from perpendicularDistance in degree-times-1e6 units.
 */
package com.evbelor.util;

import android.location.Location;

import app.areas.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplifies routes with the Douglas-Peucker algorithm
 *
 */
public abstract class RouteSimplifier {

    /**
     * distance is in perpendicularDistance units, which are degrees × 1e6, so 10 means 0.00001
     * degrees. Gaps go only between segments, so three segments give two gap points.
     */
    public static List simplify(List items, double distance) {

        List ret = new ArrayList();
        List segments = Route.splitSegments(items);

        for (int i = 0; i < segments.size(); i++) {
            List segment = (List) segments.get(i);
            List simplifiedSegment = simplifyPath(segment, distance);
            ret.addAll(simplifiedSegment);

            if (i != segments.size() - 1) {
                // Add also gap to the entire list
                Location p = new Location("gps");
                p.setLatitude(-180);
                p.setLongitude(-180);
                ret.add(p);
            }
        }

        return ret;
    }

    private static List simplifyPath(List items, double distance) {

        // A non-positive distance or fewer than 3 points returns the segment list itself
        // unchanged.
        if (distance <= 0.0 || items.size() < 3) {
            return items;
        }
        // Routes with gaps have been separated into segments before being passed down here

        int len = items.size();
        boolean[] markers = new boolean[len];
        markers[len - 1] = markers[0] = true;
        Location circleHelper = null;
        Location realEnd = (Location) items.get(len - 1);

        // When the first and last points match, every chord from start to end has zero length and
        // the distance formula would divide by zero. The last point is therefore replaced by a
        // copy shifted 1e-11 degrees, and the real end point is put back afterwards.
        if (((Location) items.get(0)).getLatitude() == realEnd.getLatitude() &&
                ((Location) items.get(0)).getLongitude() == realEnd.getLongitude()) {
            // Special handling of circular routes
            circleHelper = new Location((Location) items.get(0));
            circleHelper.setLatitude(circleHelper.getLatitude() + 1e-11);
            circleHelper.setLongitude(circleHelper.getLongitude() + 1e-11);
            items.remove(len - 1);
            items.add(circleHelper);
        }

        // markers[i] true means point i is kept; the endpoints are always kept.
        douglasPeucker(items, markers, distance, 0, len - 1);

        if (circleHelper != null) {
            items.remove(len - 1);
            items.add(realEnd);
        }

        List ret = new ArrayList();
        for (int i = 0; i < len; i++) {
            if (markers[i]) {
                ret.add(items.get(i));
            }
        }
        return ret;
    }

    private static void douglasPeucker(List items, boolean[] markers, double distance, int start, int end) {

        // Adjacent indexes have no point between them to test.
        if (end <= start + 1) {
            return;
        }
        int index = -1;
        double max = .0;
        Location p1 = (Location) items.get(start);
        Location p2 = (Location) items.get(end);

        // Finds the interior point farthest from the chord; on ties the first one wins. index
        // stays -1 only when max stays 0, and with a positive distance that never passes the check
        // below.
        for (int i = start + 1; i < end; i++) {
            double d = perpendicularDistance((Location) items.get(i), p1, p2);
            if (d > max) {
                index = i;
                max = d;
            }
        }
        // Both halves share the split point, so it is kept once and serves as an endpoint on each
        // side.
        if (max > distance) {
            markers[index] = true;
            douglasPeucker(items, markers, distance, start, index);
            douglasPeucker(items, markers, distance, index, end);
        }
    }

    public static double perpendicularDistance(Location i, Location j, Location k) {
        // Distance of point i from the line through j and k,
        // computed from the area of the triangle i, j, k.

        // Remember: x = lat, y = lng
        double lat = i.getLatitude();
        double lng = i.getLongitude();

        // Latitude and longitude are treated as flat x and y values scaled to microdegrees, so the
        // result is not in metres.
        lat *= 1e6;
        lng *= 1e6;

        // Example: j=(0,0), k=(0,0.001) and i=(0.0001,0.0005) scale to lng2=1000, lat=100,
        // lng=500. The area is 0.5·|−100·1000| = 50000 and the base is 1000, so the height is
        // 50000/1000·2 = 100.
        double lat1 = j.getLatitude() * 1e6;
        double lng1 = j.getLongitude() * 1e6;

        double lat2 = k.getLatitude() * 1e6;
        double lng2 = k.getLongitude() * 1e6;

        // Triangle area
        double area = Math.abs(0.5 * (lat1 * lng2 + lat2 * lng +
                lat * lng1 - lat2 * lng1 - lat * lng2 - lat1 * lng));

        // Base length
        double bottom = Math.hypot(lat1 - lat2, lng1 - lng2);

        // Area = .5 * base * height

        return area / bottom * 2.0;
    }
}
