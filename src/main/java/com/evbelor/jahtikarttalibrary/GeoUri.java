/*
 * Converts between geo URI strings and location objects. toGeoUri writes latitude and longitude,
 * then altitude if the location has one, then the u, b and s parameters when present, and always a
 * t parameter in whole seconds. parse lowercases the input and reads the coordinates before the
 * first semicolon into a JahtiLocation. It then hands each later key=value part to applyParam.
 * formatCoordinate does all number formatting for toGeoUri.
 */
package com.evbelor.jahtikarttalibrary;

import android.location.Location;

// Helper to parse geo uris and format locations as geo uris

public abstract class GeoUri {

    /**
     * Sets one field of loc from a "key=value" part and reports whether it was recognised and
     * parsed. Unknown keys, parts without '=' and unparseable values leave loc unchanged and
     * return false.
     */
    private static boolean applyParam(JahtiLocation loc, String param) {
        int eq = param.indexOf('=');
        if (eq < 0) return false;
        String key = param.substring(0, eq);
        if (key.equals("u")) {
            try {
                float u = Float.valueOf(param.substring(eq + 1));
                loc.setAccuracy(u);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (key.equals("b")) {
            try {
                float b = Float.valueOf(param.substring(eq + 1));
                loc.setBearing(b);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (key.equals("s")) {
            try {
                float s = Float.valueOf(param.substring(eq + 1));
                // Speed arrives in km/h and is stored in m/s, e.g. s=36 gives 36*1000/3600 = 10.
                s = (float) (s * 1000.0 / 3600.0);
                loc.setSpeed(s);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (key.equals("t")) {
            try {
                long t = Long.parseLong(param.substring(eq + 1));
                t *= 1000;
                loc.setTime(t);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (key.equals("n")) {
            try {
                int n = Integer.parseInt(param.substring(eq + 1));
                loc.setSatellites(n);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (key.equals("v")) {
            try {
                // Adding 0.5 and truncating rounds the value, e.g. v=2.6 becomes 3 and v=2.4
                // becomes 2.
                int v = (int) (Float.parseFloat(param.substring(eq + 1)) + 0.5);
                loc.setVersion(v);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Rounds d*10^precision to an integer and puts the point back in, e.g. 60.1234567 at precision
     * 6 rounds to 60123457 and gives "60.123457". The rounded value is cast to int, so
     * d*10^precision must stay within int range.
     */
    private static String formatCoordinate(double d, int precision) {

        // "18.4723654"
        // "23.1456"

        String sign = "";
        if (d < 0) {
            d = -d;
            sign = "-";
        }

        String ds = String.valueOf((int) Math.round(d * Math.pow(10, precision)));

        // A value that rounds to zero returns before the sign is added, so -0.0000001 at precision
        // 6 yields "0".
        if("0".equals(ds)) return ds; // shortcut

        // pad extra zeros from left in case of small numbers
        while (ds.length() < (precision + 1)) {
            // Keeps at least one digit before the point: 0.000123 at precision 6 rounds to "123",
            // is padded to "0000123" and splits into "0" and "000123".
            ds = "0" + ds;
        }
        String main = sign + ds.substring(0, ds.length() - precision);
        String fraction = ds.substring(ds.length() - precision);

        // trim trailing zeros (and '.' if last was zero)
        while (fraction.length() > 0 && fraction.charAt(fraction.length() - 1) == '0') {
            // With precision 0 the fraction is empty from the start, so a bearing of 45.6 becomes
            // "46" with no point.
            fraction = fraction.substring(0, fraction.length() - 1);
        }
        if (fraction.length() > 0) {
            return main + "." + fraction;
        }
        return main;
    }

    public static String toGeoUri(Location location) {
        if (location == null) {
            // parse rejects this bare prefix, because it needs at least one character after
            // "geo:".
            return "geo:";
        }
        String geo = "geo:" + GeoUri.formatCoordinate(location.getLatitude(), 6) + "," + GeoUri.formatCoordinate(location.getLongitude(), 6);
        if (location.hasAltitude()) {
            geo += "," + GeoUri.formatCoordinate(location.getAltitude(), 3);
        }
        if (location.hasAccuracy()) {
            geo += ";u=" + GeoUri.formatCoordinate(location.getAccuracy(), 3);
        }
        if (location.hasBearing()) {
            geo += ";b=" + GeoUri.formatCoordinate(location.getBearing(), 0);
        }
        if (location.hasSpeed()) {
            double s = location.getSpeed(); // m/s
            s = s * 3600 / 1000.0;
            geo += ";s=" + GeoUri.formatCoordinate(s, 0);
        }
        // Integer division drops the milliseconds, so the time is truncated to whole seconds.
        geo += ";t=" + (location.getTime() / 1000);
        return geo;
    }

    /**
     * Accepts exactly two or three comma-separated numbers: latitude, longitude and an optional
     * altitude. Any other count or a non-numeric part yields null.
     */
    private static JahtiLocation parseCoordinates(String part) {
        String[] parts = part.split(",");
        if (parts.length < 2 || parts.length > 3) return null;
        try {
            JahtiLocation loc = new JahtiLocation();
            loc.setLatitude(Double.valueOf(parts[0]));
            loc.setLongitude(Double.valueOf(parts[1]));
            if (parts.length == 3) {
                loc.setAltitude(Double.valueOf(parts[2]));
            }
            return loc;
        } catch (Exception e) {
        }
        return null;
    }

    public static JahtiLocation parse(String data) {
        if (data == null) return null;

        data = data.toLowerCase();
        if (!(data.startsWith("geo:") && data.length() >= 5)) return null;

        String[] parts = data.substring(4).split(";");

        JahtiLocation loc = parseCoordinates(parts[0]);
        if (loc == null) {
            return null;
        }
        for (int i = 1; i < parts.length; i++) {
            // The result of applyParam is ignored, so a bad parameter is skipped rather than
            // failing the whole parse.
            applyParam(loc, parts[i]);
        }
        // A URI with no t, or with t=0, gets the current wall-clock time.
        if (loc.getTime() == 0) {
            loc.setTime(System.currentTimeMillis());
        }
        return loc;
    }
}
