package com.evbelor.util;

import android.content.Context;

import com.jorma.jahtikartta.R;

/**
 * Helper class to format bearings i.e. angles
 * radial (degrees) to degrees and compass rose point names.
 */
public abstract class Bearings {
    static String directionNames[];

    /**
     * Load compass point names from the Resources
     *
     * @param context Context used to read the resources
     */
    public static void loadDirectionNames(Context context) {
        directionNames = context.getResources().getStringArray(R.array.direction_array);

    }

    /**
     * Format a bearing
     *
     * @param bearing bearing angle
     * @return bearing in compass rose points and degrees
     */
    public static String formatBearing(double bearing) {
        // Returns an empty string until the names have been loaded.
        if (directionNames == null)
            return "";
        // shift by half a sector so each compass point covers +-22.5 degrees
        int intBearing = ((int) (bearing + 22.5)) % 360;
        // Java's % keeps the sign, so one +360 suffices: -30 gives (int)(-7.5) = -7, then 353,
        // which is direction 7.
        if (intBearing < 0)
            intBearing += 360;
        // Direction runs from 0 to 7, so direction_array needs eight entries, the first covering
        // 337.5 to 22.5 degrees. For example, 100 becomes 122, which is direction 2.
        int direction = intBearing / 45;
        return directionNames[direction] + " " + Integer.toString((int) bearing);
    }

    /**
     * Format a bearing, loading compass point names if needed.
     *
     * @param context Context of the application (may be Activity or Service)
     * @param bearing bearing angle
     * @return bearing in compass rose points and degrees
     */
    public static String formatBearingLoaded(Context context, double bearing) {
        if (directionNames == null)
            loadDirectionNames(context);
        return formatBearing(bearing);
    }
}
