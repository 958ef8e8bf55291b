/*
 * Checks how a Route measures itself, using Locations built by at() and Routes built by route().
 * Three things are checked: the enclosed area of a small ring, whichever way the ring runs; a
 * length that leaves out the jump across a (-180, -180) separator point; and the length while the
 * last point is moved during editing.
 */
package app.areas;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The measuring rules of a route: length in metres, area in hectares. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    static Route route(List<Location> points) {
        Route r = new Route("r");
        // The points go in as a fresh ArrayList, so the Route does not hold the caller's
        // fixed-size Arrays.asList list.
        r.addLocations(new ArrayList<>(points));
        return r;
    }

    @Test
    public void areaIsSphericalHectaresWhicheverWayTheRingRuns() {
        // 0.01 x 0.01 degrees at 60 N on a sphere of 6371 km: R^2 * dLon * (sin 60.01 - sin 60) = 61.81 ha
        List<Location> ring = Arrays.asList(at(60.0, 25.0), at(60.0, 25.01), at(60.01, 25.01), at(60.01, 25.0));
        assertEquals(61.81, route(ring).computeArea(), 0.01);
        List<Location> reversed = new ArrayList<>(ring);
        Collections.reverse(reversed);
        assertEquals(61.81, route(reversed).computeArea(), 0.01);
    }

    @Test
    public void lengthSkipsTheGapAtASeparator() {
        Location a = at(60.0, 25.0), b = at(60.01, 25.0), c = at(61.0, 25.0), d = at(61.01, 25.0);
        int ab = (int) a.distanceTo(b), cd = (int) c.distanceTo(d);
        // The two pieces are joined only by the (-180, -180) separator, so the total is ab + cd
        // without the roughly 110 km jump from b to c. Each part is cut to an int before adding,
        // as Route's int length is compared.
        assertEquals(ab + cd, Route.calculateLength(Arrays.asList(a, b, at(-180, -180), c, d)));
        assertEquals(ab + cd, route(Arrays.asList(a, b, at(-180, -180), c, d)).getLength());
    }

    @Test
    public void lengthFollowsTheMovedLastPointWhileEditingARouteNotYetDrawn() {
        Route r = route(Arrays.asList(at(60.0, 25.0), at(60.01, 25.0)));
        r.setEditing(true);
        // With editing on, the new point replaces the last one rather than adding a third, so the
        // length is the single 0.02-degree span.
        r.updateLastLocation(at(60.02, 25.0));
        assertEquals((int) at(60.0, 25.0).distanceTo(at(60.02, 25.0)), r.getLength());
    }
}
