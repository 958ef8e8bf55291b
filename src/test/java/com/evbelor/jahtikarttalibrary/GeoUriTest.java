/*
 * Checks GeoUri's conversion between locations and geo URI text: a fix written out and parsed
 * back, and which inputs parse at all.
 */
package com.evbelor.jahtikarttalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUriTest {

    @Test
    public void fixWrittenAsGeoUriParsesBack() {
        Location fix = new Location("gps");
        fix.setLatitude(61.4978);
        fix.setLongitude(-23.761);
        fix.setAccuracy(4.5f);
        fix.setBearing(90f);
        fix.setSpeed(10f);
        fix.setTime(1700000000123L);

        String uri = GeoUri.toGeoUri(fix);
        // Speed 10 m/s is written as 36, ten times 3.6, the time 1700000000123 ms as whole
        // seconds, and bearing 90 without decimals.
        assertEquals("geo:61.4978,-23.761;u=4.5;b=90;s=36;t=1700000000", uri);

        JahtiLocation back = GeoUri.parse(uri);
        assertEquals(61.4978, back.getLatitude(), 1e-9);
        assertEquals(-23.761, back.getLongitude(), 1e-9);
        assertEquals(4.5f, back.getAccuracy(), 1e-6);
        assertEquals(90f, back.getBearing(), 1e-6);
        assertEquals(10f, back.getSpeed(), 1e-4);
        // Only whole seconds survive the round trip, so the 123 ms are lost.
        assertEquals(1700000000000L, back.getTime());
    }

    @Test
    public void onlyGeoUrisWithTwoOrThreeCoordinatesParse() {
        // Rejected in turn: another scheme, no coordinates, one coordinate and four.
        assertNull(GeoUri.parse("http://example.com/61.5,23.7"));
        assertNull(GeoUri.parse("geo:"));
        assertNull(GeoUri.parse("geo:61.5"));
        assertNull(GeoUri.parse("geo:61.5,23.7,100,5"));
        // The scheme matches regardless of case; the third coordinate is the altitude and N gives
        // the satellite count.
        JahtiLocation loc = GeoUri.parse("GEO:61.5,23.7,120;N=7;v=2.5");
        assertEquals(120.0, loc.getAltitude(), 1e-9);
        assertEquals(7, loc.getSatellites());
        // v=2.5 comes back as version 3.
        assertEquals(3, loc.getVersion());
    }
}
