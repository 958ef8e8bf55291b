/*
 * Models a named, dated map point that supplies form fields, icon choices and a context menu, and
 * draws itself as a Google Maps marker. When getIndex() is 0 it shows a short coordinate-entry
 * form whose latitude and longitude can be edited; any other index gets the full field list and
 * menu actions. prepareNavigation adds the marker once, setIcon redraws it only while it exists,
 * and resetState removes it so that the next prepareNavigation builds a new one. Distance and
 * bearing are worked out on every request from the last location of the session's default tracker.
 */
package app.areas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.evbelor.main.MapApp;
import com.evbelor.util.Bearings;
import com.jorma.jahtikartta.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import org.osmdroid.util.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Waypoint extends MapItem {
    private static final String logTag = "c";
    // Marker icon names, each with its anchor suffix
    static String[] iconNames = {"marker.orange.bottom", "marker.magenta.bottom", "marker.purple.bottom", "marker.blue.bottom", "cross.orange.center", "cross.magenta.center", "cross.purple.center", "cross.blue.center", "ic_marker_default.bottom", "ic_marker_red.bottom"};
    /**
     * Null until prepareNavigation adds it to the map, and null again after resetState.
     */
    Marker marker;
    private double  distance;
    /**
     * While true, isFieldEditable keeps the coordinate fields read-only even in the index-0 form.
     */
    private boolean        navigating;

    // Translation keys to field labels
    private static int[] fullFieldKeys = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_created,
            R.string.key_latitude,
            R.string.key_longitude,
            R.string.key_distance,
            R.string.key_bearing,
            R.string.key_geoname,
            R.string.key_address
    };

    /**
     * Used for index 0: a hint row takes the place of the created, distance, bearing, geoname and
     * address rows, so only the name, icon and coordinates are shown.
     */
    private static int[] coordinateFieldKeys = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_coordinate_hint,
            R.string.key_latitude,
            R.string.key_longitude,
    };

    /**
     * The creation date is the current moment taken from Calendar.
     */
    public Waypoint(String name, GeoPoint location) {
        Calendar cal = Calendar.getInstance();
        this.setDate(cal.getTime());
        this.setName(name);
        this.setLocation(location);
    }

    /**
     * The date comes from the caller, and the name is written straight to the field instead of
     * through setName.
     */
    public Waypoint(String name, GeoPoint location, Date date) {
        this.setDate(date);
        this.name = name;
        this.setLocation(location);
    }

    @Override
    public String[] getOptions() {
        return iconNames;
    }

    @Override
    public int[] getLabelIds() {
        if (getIndex() == 0) {
            return coordinateFieldKeys;
        }
        return fullFieldKeys;
    }

    /**
     * Any id not handled below, and any case whose value or last fix is missing, yields an empty
     * string, so the form never gets null.
     */
    @Override
    public String getFieldText(int id) {
        switch (id) {
            case R.string.key_name:
                return getName();
            case R.string.key_created: {
                if (getDate() == null) return "";
                // Two-digit year and 24-hour clock, formatted in the device's default locale.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                return format.format(getDate());
            }
            case R.string.key_address: { // Street address
                if (getColorName() == null) return "";
                return getColorName();
            }
            case R.string.key_geoname: {
                if (getDescription() == null) return "";
                return getDescription();
            }
            case R.string.key_latitude: {
                if (getLocation() == null) return "";
                // The preference is stored as a string and defaults to "0" when unset; a value
                // that is not a whole number makes parseInt throw.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance());
                int coordinateSystem = Integer.parseInt(prefs.getString("coordinate_system_preference", "0"));
                return formatLatitude(coordinateSystem);
            }
            case R.string.key_longitude: {
                if (getLocation() == null) return "";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance());
                int coordinateSystem = Integer.parseInt(prefs.getString("coordinate_system_preference", "0"));
                return formatLongitude(coordinateSystem);
            }
            case R.string.key_coordinate_hint: {
                return MapApp.getInstance().getString(R.string.coordinate_hint);
            }
            case R.string.key_distance: {
                Location last;

                last = MapApp.getInstance().getSession().getDefaultTracker().getLastLocation();
                if (last == null) return "";
                if (getLocation() == null) return "";
                // The distance is divided by 1000 and shown with three decimals in the default
                // locale, so 1234 metres reads "1.234km", or "1,234km" where the comma is the
                // decimal separator.
                return (String.format("%.03f", getLocation().distanceTo(new GeoPoint(last)) / 1000.0) + "km");
            }
            case R.string.key_bearing: {
                Location last = null;
                // A failure while reading the tracker is logged and leaves last null, so the
                // bearing field stays empty.
                try {
                    last = MapApp.getInstance().getSession().getDefaultTracker().getLastLocation();
                } catch (Exception e) {
                    Log.e(logTag, String.valueOf(e.getMessage()));
                }
                if (last == null) return "";
                if (getLocation() == null) return "";
                // The bearing is measured from the current fix toward this waypoint, not the other
                // way round.
                return Bearings.formatBearing(new GeoPoint(last).bearingTo(getLocation()));
            }
        }
        return "";
    }

    @Override
    public void initView(Context context) {
        MapApp app = ((MapApp) context.getApplicationContext());
        // Compared by reference, so only this exact instance counts as the selected navigation
        // target.
        Boolean isNavigatingHere = app.getSession().getSettings().selectedItem == this;

        // The list is cleared first so that repeated calls do not pile up entries; with index 0 it
        // stays empty and no menu is offered.
        functionList.clear();
        if (getIndex() == 0) return;
        // The MenuFunction objects are shared through MapItem.functions, so each one is reset to
        // disabled and only the kept ones are re-enabled; start and stop navigation exclude each
        // other by isNavigatingHere, and hide appears only while the item is visible.
        for (MenuFunction function : MapItem.functions) {
            function.enabled = false;
            if (function.labelRes == R.string.func_start_navigation && !isNavigatingHere) {
                function.enabled = true;
                functionList.add(function);
            } else if (function.labelRes == R.string.func_stop_navigation && isNavigatingHere) {
                function.enabled = true;
                functionList.add(function);
            } else if (function.labelRes == R.string.func_share) {
                function.enabled = true;
                functionList.add(function);
            } else if (function.labelRes == R.string.func_remove) {
                function.enabled = true;
                functionList.add(function);
            } else if (function.labelRes == R.string.func_hide) {
                if (isVisible()) {
                    function.enabled = true;
                    functionList.add(function);
                }
            }
        }
    }

    @Override
    public boolean isFieldEditable(int key) {
        // The name can always be edited; the coordinates only in the index-0 form and only while
        // not navigating.
        if (key == R.string.key_name) return true;
        if (!isNavigating()) {
            if (getIndex() == 0 && key == R.string.key_latitude) return true;
            if (getIndex() == 0 && key == R.string.key_longitude) return true;
        }
        return false;
    }

    @Override
    public void resetState() {
        if (marker != null) marker.remove();
        marker = null;
    }

    @Override
    public void prepareNavigation() {
        // Returns early when a marker already exists, so a second call does not add a duplicate.
        if (marker != null) return;

        Context context = MapItem.getAppContext();
        // With no context or map nothing is drawn and marker stays null, so a later call can try
        // again.
        if (context == null || MapItem.getMap() == null) {
            return;
        }

        // icon must be a valid index into iconNames, from 0 to 9.
        String iconName = iconNames[icon];
        Bitmap markerBitmap = MapItem.loadIconBitmap(MapItem.getAppContext(), iconName);
        LatLng position = new LatLng(this.getLocation().getLatitude(), this.getLocation().getLongitude());
        markerBitmap = createMarkerBitmap(markerBitmap);
        MarkerOptions options = new MarkerOptions().position(position).
                title(getName()).
                zIndex(4).
                icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        // Anchor values are fractions of the image width and height from its top-left corner:
        // "center" icons hang from the horizontal middle a quarter of the way down, and the others
        // from their exact middle.
        if (getAnchor().equals("center")) {
            options.anchor(0.5f, 0.25f);
        } else {
            options.anchor(0.5f, 0.5f);
        }

        marker = MapItem.getMap().addMarker(options);
        // The tag lets code that holds only the marker get back to this Waypoint through getTag.
        marker.setTag(this);
    }

    @Override
    public void setIcon(int icon) {
        super.setIcon(icon);

        // The superclass stores the new icon first; without a marker there is nothing to redraw,
        // and a later prepareNavigation picks up the stored icon.
        if (marker == null) return;
        String iconName = iconNames[icon];
        Bitmap markerBitmap = MapItem.loadIconBitmap(MapItem.getAppContext(), iconName);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(markerBitmap)));
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }
}
