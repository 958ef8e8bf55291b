/*
 * Checks GPX writing and reading through GpxParser and MapDatabase. parse() feeds bytes to a
 * parser whose listener, Parsed, collects the tracks and waypoints as they arrive and then records
 * whether parseFile succeeded. The tests cover a marker and a route with a segment break written
 * out and read back, GPX 1.0 input with times, elevations and area descriptions, an import that
 * fails partway, and files that are broken or in another namespace. The database instance is
 * shared, so the import test compares area counts before and after instead of expecting fixed
 * numbers.
 */
package gpx;

import static org.junit.Assert.*;

import android.location.Location;

import com.evbelor.db.MapDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.areas.Route;
import app.areas.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    /**
     * Keeps every callback in arrival order. The ok field is filled in by parse() after parsing
     * ends.
     */
    static class Parsed implements GpxParser.Listener {
        final List<Route> tracks = new ArrayList<>();
        final List<Waypoint> waypoints = new ArrayList<>();
        boolean ok;

        public void onTrack(Route track) {
            tracks.add(track);
        }

        public void onWaypoint(Waypoint waypoint) {
            waypoints.add(waypoint);
        }

        /**
         * Linear search that returns the first track with exactly this name, or null when none
         * matches.
         */
        Route track(String name) {
            for (Route r : tracks)
                if (name.equals(r.getName()))
                    return r;
            return null;
        }
    }

    static Parsed parse(byte[] gpx) {
        GpxParser parser = new GpxParser(gpx);
        Parsed parsed = new Parsed();
        parser.setListener(parsed);
        // The listener must be set before parseFile, because the tracks and waypoints are
        // delivered during parsing.
        parsed.ok = parser.parseFile();
        return parsed;
    }

    static Parsed parse(String gpx) {
        return parse(gpx.getBytes(StandardCharsets.UTF_8));
    }

    static Location point(double lat, double lon, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }

    @Test
    public void exportedGroupsReadBackWithNamesSegmentsAndTimes() throws Exception {
        MapDatabase db = MapDatabase.peekInstance();
        // A fixed millisecond time, so times can be compared exactly after the round trip.
        long t0 = 1700000000000L;
        // The name contains & and <, so it reads back equal only if the export escapes it.
        db.saveMarker(new Waypoint("Pond & <hide>", new GeoPoint(65.25, 25.5)), 0);
        List<Location> points = new ArrayList<>();
        points.add(point(65.0, 25.0, t0));
        points.add(point(65.01, 25.0, t0 + 60000));
        points.add(point(-180, -180, 0)); // segment break
        points.add(point(65.02, 25.01, t0 + 120000));
        db.saveRoute(new Route("Two parts", points));

        File file = db.exportGpx(new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.gpx"), "0", "0");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The header must declare the GPX 1.1 namespace. On failure the message shows the whole
        // exported text.
        assertTrue(text, text.contains("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\""));
        Parsed parsed = parse(text);
        assertTrue(parsed.ok);

        Waypoint pond = null;
        for (Waypoint w : parsed.waypoints)
            if ("Pond & <hide>".equals(w.getName()))
                pond = w;
        // pond stays null, and this line throws, if no waypoint came back under the original name.
        assertEquals(65.25, pond.getLocation().getLatitude(), 1e-6);
        assertEquals(25.5, pond.getLocation().getLongitude(), 1e-6);

        List<Location> read = parsed.track("Two parts").getLocations();
        // Four points: the three real points plus the break marker between the two segments.
        assertEquals(4, read.size());
        assertEquals(-180, read.get(2).getLatitude(), 0);
        assertEquals(-180, read.get(2).getLongitude(), 0);
        assertEquals(65.02, read.get(3).getLatitude(), 1e-6);
        // The third real point keeps its millisecond time after the write and read.
        assertEquals(t0 + 120000, read.get(3).getTime());
    }

    @Test
    public void gpx10TracksAreasAndWaypointDetails() {
        Parsed parsed = parse("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\">"
                + "<wpt lat=\"65.1\" lon=\"25.2\"><desc>Feeding place</desc></wpt>"
                + "<trk><name>Morning</name><trkseg>"
                + "<trkpt lat=\"65.0\" lon=\"25.0\"><ele>30.5</ele><time>2024-05-01T10:20:30.25Z</time></trkpt>"
                + "<trkpt lat=\"65.001\" lon=\"25.0\"><ele></ele><time>2024-05-01T10:21:30Z</time></trkpt></trkseg></trk>"
                + "<trk><desc>{\"areaName\":{\"finnish\":\"Riistamaa\",\"swedish\":\"Viltmark\"},\"areaSize\":250000}</desc><trkseg>"
                + "<trkpt lat=\"65.2\" lon=\"25.2\"/><trkpt lat=\"65.21\" lon=\"25.2\"/><trkpt lat=\"65.21\" lon=\"25.21\"/></trkseg></trk>"
                + "<trk><name>Empty</name><trkseg></trkseg></trk></gpx>");
        assertTrue(parsed.ok);
        assertEquals("Feeding place", parsed.waypoints.get(0).getName());
        // The "Empty" track has no points and is not reported, so there are two tracks, not three.
        assertEquals(2, parsed.tracks.size());

        Location first = (Location) parsed.track("Morning").getLocations().get(0);
        // The fractional .25 s in the time element is kept as the last 250 ms of the value.
        assertEquals(1714558830250L, first.getTime());
        assertEquals(30.5, first.getAltitude(), 0);

        // This track has no name element. It is found under the Finnish area name taken from its
        // JSON description.
        Route area = parsed.track("Riistamaa");
        assertEquals("Riistamaa", area.getAreaName());
        // Area tracks get level 999999, the same level the import test counts routes by.
        assertEquals(999999, area.getLevel());
    }

    /**
     * Waits with join() on the object returned by importStringAsync. The one-element array carries
     * onFinished's result out of the anonymous listener, and it stays false if onFinished never
     * runs.
     */
    static boolean importGpx(String gpx) throws InterruptedException {
        boolean[] ok = new boolean[1];
        MapDatabase.peekInstance().importStringAsync("Areas", gpx, new MapDatabase.ImportListener() {
            public void onParsingStarted() {
            }

            public void onProgress(int markers, int routes) {
            }

            public void onFinished(boolean result) {
                ok[0] = result;
            }
        }).join();
        return ok[0];
    }

    @Test
    public void failedAreaImportKeepsTheAreasImportedBefore() throws Exception {
        String area = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><desc>{\"areaName\":{\"finnish\":\"Suo\"}}</desc>"
                + "<trkseg><trkpt lat=\"65.2\" lon=\"25.2\"/><trkpt lat=\"65.21\" lon=\"25.2\"/></trkseg></trk>";
        MapDatabase db = MapDatabase.peekInstance();
        assertTrue(importGpx(area + "</gpx>"));
        // Counts whatever area routes exist now, including any left by earlier tests.
        int areas = db.getObjectIds(MapDatabase.ObjectType.Route, 999999).length;
        assertTrue(areas > 0);

        // The same area followed by an unclosed wpt is malformed. The import reports false, and
        // the unchanged count shows that the earlier areas stay and that the broken file's area is
        // not added.
        assertFalse(importGpx(area + "<wpt lat=\"65\" lon=\"25\"></gpx>"));
        assertEquals(areas, db.getObjectIds(MapDatabase.ObjectType.Route, 999999).length);
    }

    @Test
    public void brokenAndForeignDocumentsGiveNothing() {
        Parsed broken = parse("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"65\" lon=\"25\"></gpx>");
        // The wpt element is never closed, so parseFile returns false.
        assertFalse(broken.ok);

        Parsed foreign = parse("<gpx xmlns=\"http://example.com/other\"><wpt lat=\"65\" lon=\"25\"/>"
                + "<trk><trkseg><trkpt lat=\"65\" lon=\"25\"/></trkseg></trk></gpx>");
        // The file is well formed but uses another namespace. It parses successfully yet gives no
        // tracks or waypoints, so elements are matched by namespace and not by name alone.
        assertTrue(foreign.ok);
        assertTrue(foreign.tracks.isEmpty());
        assertTrue(foreign.waypoints.isEmpty());
    }
}
