/*
 * MapItem is the shared base for objects drawn on the map, and the code distinguishes Waypoint,
 * Route and TrackerItem instances by instanceof checks. Static state holds the application context
 * and the map through weak references, along with fixed tables that turn icon and color names into
 * resource ids. Icon specs are dot-separated strings such as "ring.blue.bottom", which are parsed
 * for the drawable, the tint and the anchor. Editing starts when attach creates a
 * NavigableObjectDialog held in viewHelper; menu clicks go through onMenuClick, and save, hide or
 * delete then detach the dialog. Setters write changed values to MapDatabase when it is open and
 * ask the session to reload the item.
 */
package app.areas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.ui.IconGenerator;
import org.osmdroid.util.GeoPoint;
import validation.Assert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply field labels, field text and editability, and they prepare navigation and
 * reset the editing state. This base class drives the dialog, persistence and sharing around those
 * hooks.
 */
public abstract class MapItem {

    /**
     * Set by attachWithCallback only after the dialog has shown. save calls it once and then
     * clears it. hide and delete neither call it nor clear it.
     */
    Callback callback;
    /**
     * The pattern for validating the input coordinates.
     * Example: 62 23 22
     */
    public final static Pattern coordinatePattern = Pattern.compile("(^\\d*\\.?\\d*$)|(^\\d{1,3} \\d*\\.?\\d*$)|(^\\d{1,3} \\d* \\d*\\.?\\d*$)");
    /**
     * The static block fills this with twelve entries, and every entry starts disabled. An icon id
     * of 0 means the entry has no icon.
     */
    static MenuFunction[] functions;

    /**
     * This array is static, so every instance shares it. It is empty until something assigns it.
     */
    protected static int[] labelIds = new int[] {};

    /**
     * A weak reference keeps this static field from holding the context alive. getAppContext
     * returns null if it was never set or has been collected.
     */
    private static WeakReference contextRef;
    /**
     * Weak for the same reason as the context. getMap returns null if the map was never set or has
     * been collected.
     */
    private static WeakReference mapRef;
    /**
     * Maps the color part of an icon spec to a color resource id. It is read-only once the static
     * block has run.
     */
    private final static Map colorResources;
    /**
     * Maps the first part of an icon spec to a drawable id. A name that is not listed here makes
     * loadIconBitmap return null.
     */
    private final static Map iconResources;
    private final static String TAG = MapItem.class.getSimpleName();
    static {
        Map colors = new ArrayMap<>();
        colors.put("magenta", R.color.cyan_700);
        colors.put("orange", R.color.orange_700);
        colors.put("purple", R.color.purple_700);
        colors.put("blue", R.color.blue_700);
        colorResources = Collections.unmodifiableMap(colors);

        Map icons = new ArrayMap<>();
        icons.put("square", R.drawable.square);
        icons.put("ring", R.drawable.ring);
        icons.put("ic_marker_walking", R.drawable.ic_marker_walking);
        icons.put("ic_marker_tracker", R.drawable.ic_marker_tracker);
        icons.put("ic_marker_phone", R.drawable.ic_marker_phone);
        icons.put("ic_direction_arrow", R.drawable.ic_direction_arrow);

        icons.put("marker", R.drawable.marker);
        icons.put("cross", R.drawable.cross);
        icons.put("ic_marker_default", R.drawable.ic_marker_default);
        icons.put("ic_marker_red", R.drawable.ic_marker_red);

        iconResources = Collections.unmodifiableMap(icons);

        functions = new MenuFunction[] {
                new MenuFunction(R.string.func_clear_route, R.drawable.ic_route_clear),
                new MenuFunction(R.string.func_save_route, R.drawable.ic_save),
                new MenuFunction(R.string.func_stop_navigation, R.drawable.ic_navigate_stop),
                new MenuFunction(R.string.func_start_navigation, R.drawable.ic_compass),
                new MenuFunction(R.string.func_fetch_route, 0), // no icon
                new MenuFunction(R.string.func_add_marker, R.drawable.ic_favs),
                new MenuFunction(R.string.func_share, R.drawable.ic_mail),
                new MenuFunction(R.string.func_remove, R.drawable.ic_delete),
                new MenuFunction(R.string.func_show, 0), // no icon
                new MenuFunction(R.string.func_hide, 0), // no icon
                new MenuFunction(R.string.func_save, 0), // no icon
                new MenuFunction(R.string.func_initialize_tracker_connection, 0), // no icon
        };
    }
    protected ArrayMap attributes = new ArrayMap();
    /**
     * Index into getOptions(); getAnchor reads the icon spec at that position.
     */
    protected int icon;
    /**
     * Zero means the item has not been stored yet. save inserts such items, and setVisible writes
     * to the database only when the index is above zero.
     */
    protected int index;
    protected String name;

    private int level = 0;
    private Date date;
    /**
     * The dialog that is currently editing this item, or null. save does nothing while this is
     * null. hide and delete null it before dismissing so that closing the dialog does not save
     * again.
     */
    private NavigableObjectDialog viewHelper;
    private String subtitle;
    private boolean visible;

    /**
     * Stored in microdegrees through the E6 accessors, so precision is limited to 1e-6 degrees.
     */
    private GeoPoint location;

    private String colorName;

    /**
     * Per-instance menu entries. getFunction indexes this list directly, while getFunctionLabel
     * shifts the index past the commands first.
     */
    protected ArrayList functionList = new ArrayList();

    /**
     * Must run before createMarkerBitmap or any other caller of getAppContext, or they get a null
     * context.
     */
    public static synchronized void setAppContext(Context context) {
        contextRef = new WeakReference(context);
    }

    public static synchronized void setMap(GoogleMap map) {
        mapRef = new WeakReference(map);
    }

    /**
     * When color is null, a BitmapDrawable returns its own bitmap rather than a copy. Otherwise
     * its bitmap is copied into a mutable ARGB_8888 bitmap and redrawn with an SRC_ATOP filter, so
     * the color replaces the pixels but keeps their alpha. Any other drawable is rasterized at its
     * intrinsic size, or at 1x1 when that size is not positive, and the color argument is not
     * applied on that path.
     */
    public static Bitmap tintToBitmap(Drawable drawable, Integer color) {
        Bitmap b;
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (color == null) {
                return bitmapDrawable.getBitmap();
            }
            if (bitmapDrawable.getBitmap() != null) {
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(color.intValue(), PorterDuff.Mode.SRC_ATOP));
                Bitmap source = bitmapDrawable.getBitmap();
                bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(bitmap).drawBitmap(source, 0.0f, 0.0f, paint);
                return bitmap;
            }
            return null;
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return b;
    }

    /**
     * The name is "icon", "icon.color" or "icon.color.anchor". For example, "ring.blue" gives the
     * ring drawable tinted with blue_700, "ring" gives it untinted, and a color missing from the
     * table also leaves it untinted. An unknown icon name or a null name returns null. With four
     * or more parts, the first part still selects the icon and no tint is applied.
     */
    public static Bitmap loadIconBitmap(Context context, String name) {
        Bitmap bitmap;
        if (name == null) {
            return null;
        }
        String[] parts = name.split("\\.");
        String iconName = parts.length > 1 ? parts[0] : name;

        Integer iconId = (Integer) iconResources.get(iconName);
        if (iconId == null) {
            return null;
        }

        Drawable d = ContextCompat.getDrawable(context, iconId).mutate();
        if (parts.length != 2 && parts.length != 3) {
            bitmap = tintToBitmap(d, null);
        } else {
            String colorName = parts[1];
            Integer colorId = (Integer) colorResources.get(colorName);
            if (colorId != null) {
                bitmap = tintToBitmap(d, ContextCompat.getColor(context, colorId));
            } else {
                bitmap = tintToBitmap(d, null);
            }
        }
        return bitmap;
    }

    protected static Context getAppContext() {
        return contextRef == null ? null: (Context) contextRef.get();
    }

    protected static GoogleMap getMap() {
        return mapRef == null ? null: (GoogleMap) mapRef.get();
    }

    /**
     * Does nothing when the item has no location. Otherwise it registers a marker under the item's
     * name, which requires the application context to be a MapApp.
     */
    private void addToMap(Context context) {
        Assert.notNull(context);
        if (getLocation() == null) {
            return;
        }
        ((MapApp) context.getApplicationContext()).addMarker(getName(), getLocation());
    }

    public int getIcon() {
        return this.icon;
    }

    /**
     * The base returns null, so getAnchor falls into its catch and answers "center" unless a
     * subclass supplies options.
     */
    public String[] getOptions() {
        return null;
    }

    /**
     * Divides the microdegrees by one million, so 62500000 gives 62.5. A missing location also
     * gives 0.0, which cannot be told apart from a real zero.
     */
    public double getLatitude() {
        return this.location == null ? 0.0d : this.location.getLatitudeE6() / 1000000.0d;
    }

    public GeoPoint getLocation() {
        return this.location;
    }

    public double getLongitude() {
        return this.location == null ? 0.0d : this.location.getLongitudeE6() / 1000000.0d;
    }

    /**
     * Inflates layout_marker with the given image and the display name, and IconGenerator renders
     * it without a background. Both the inflater and the generator use getAppContext, so
     * setAppContext must have run first.
     */
    public Bitmap createMarkerBitmap(Bitmap bitmap) {
        IconGenerator iconGenerator = new IconGenerator(getAppContext());
        LayoutInflater inflater = LayoutInflater.from(getAppContext());
        View view = inflater.inflate(R.layout.layout_marker, null);
        ((ImageView) view.findViewById(R.id.img_marker)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.tv_label)).setText(getDisplayName());
        iconGenerator.setContentView(view);
        iconGenerator.setBackground(null);
        return iconGenerator.makeIcon(getName());
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.name;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Route is tested before TrackerItem. Any other subclass, Waypoint included, counts as a
     * Marker.
     */
    public MapDatabase.ObjectType getType() {
        return this instanceof Route ? MapDatabase.ObjectType.Route : this instanceof TrackerItem ? MapDatabase.ObjectType.GpsTracker :
                MapDatabase.ObjectType.Marker;
    }

    /**
     * A number at or beyond the end of the label array gives an empty string instead of failing.
     * The number must not be negative.
     */
    public String getLabelText(Context context, int number) {
        Assert.notNull(getLabelIds());
        Resources res = context.getResources();
        if (number >= getLabelIds().length) {
            return "";
        }
        int resource = getLabelIds()[number];
        return res.getString(resource);
    }

    public void hide() {
        MapApp app = MapApp.getInstance();
        // Editing state is reset before the item is hidden and the session updated, and only then
        // is the dialog closed. Detached first, so that closing it does not save and draw it again.
        resetState();
        setVisible(false);
        app.getSession().reloadItem(this);
        NavigableObjectDialog nod = this.viewHelper;
        this.viewHelper = null;
        if (nod != null) {
            nod.dismiss();
        }
    }

    /**
     * Reads the icon spec at options[icon]. "ring.bottom" gives bottom, but "ring.blue" gives
     * center, because a two-part spec only counts as an anchor when it is center or bottom.
     * "ring.blue.bottom" returns its third part unchecked. Null options, an index out of range or
     * any other failure falls back to center.
     */
    public String getAnchor() {
        String anchor = "center";
        try {
            String icon = getOptions()[getIcon()];
            String[] parts = icon.split("\\.");
            if (parts.length == 2) {
                String anchor2 = parts[1];
                if (anchor2.equals("center") || anchor2.equals("bottom")) {
                    return anchor2;
                }
                return "center";
            }
            if (parts.length == 3) {
                return parts[2];
            }
            return "center";
        } catch (Exception e) {
            return anchor;
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * system is a CoordinateFormat ordinal and is passed straight to formatCoordinate.
     */
    protected String formatLatitude(int system) {
        return formatCoordinate(getLatitude(), system);
    }

    protected String formatLongitude(int system) {
        return formatCoordinate(getLongitude(), system);
    }

    /**
     * Makes the item visible, which is persisted once it has an index, and lets the session redraw
     * it. The map is not moved, unlike showOnMap.
     */
    public void show() {
        MapApp app = MapApp.getInstance();
        setVisible(true);
        app.getSession().reloadItem(this);
    }

    public abstract void initView(Context context);

    /**
     * Called when a menu function of this object is clicked.
     */
    public void onMenuClick(View view, int res) {

        TrackerLog.info(TAG, "onClick " + view.getResources().getString(res));

        MapApp app = MapApp.getInstance();

        if (res == 0) {
            return;
        } else if (res == R.string.func_start_navigation) {
            prepareNavigation();
            app.navigateTo(this);
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_stop_navigation) {
            app.stopNavigating();
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_share) {
            // Share and remove leave the dialog open. Remove closes it only when the user confirms
            // the delete.
            shareLocation(view.getContext());
        } else if (res == R.string.func_remove) {
            confirmDelete(view.getContext());
        } else if (res == R.string.func_add_marker) {
            // Unlike hide and delete, this branch dismisses the dialog while it is still attached
            // to the item.
            addToMap(view.getContext());
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_save_route) {
            showSaveRouteDialog(view.getContext());
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_clear_route) {
            clearRoute();
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_hide) {
            // hide closes and detaches the dialog itself, so this branch needs no dismiss.
            this.hide();
        } else if (res == R.string.func_show) {
            this.showOnMap();
            NavigableObjectDialog nod = this.viewHelper;
            if (nod != null) {
                nod.dismiss();
            }
        } else if (res == R.string.func_initialize_tracker_connection) {
            if (this instanceof TrackerItem) {
                TrackerItem item = (TrackerItem) this;
                // The connection setup receives the clicked view, and the dialog stays open.
                item.startConnect(view);
            }
        } else if (res == R.string.func_fetch_route) {
            if (this instanceof TrackerItem) {
                TrackerItem item = (TrackerItem) this;
                item.fetchLocationsFromServer();
                NavigableObjectDialog nod = this.viewHelper;
                if (nod != null) {
                    nod.dismiss();
                }
            }
        }

    }

    /**
     * Finishes editing: a new object is stored in the database, then the view
     * is released and the callback notified.
     */
    public void save() {
        MapDatabase db;
        int index;
        if (this.viewHelper == null) {
            return;
        }
        MapApp app = MapApp.getInstance();
        if (getIndex() == 0) {
            if (name.length() == 0 || (location == null && (this instanceof Waypoint))) {
                resetState();
            } else {
                setVisible(true);
                prepareNavigation();
                db = MapDatabase.peekInstance();
                index = 0;
                if (this instanceof Waypoint && db != null) {
                    db.saveMarker((Waypoint) this, index);
                } else if (this instanceof Route && db != null) {
                    db.saveRoute((Route) this);
                } else if (this instanceof TrackerItem && db != null) {
                    db.saveTracker(((TrackerItem) this));
                }
            }
        } else {
            resetState();
            prepareNavigation();
        }
        this.viewHelper = null;
        Callback callback2 = this.callback;
        if (callback2 != null) {
            callback2.onDone();
        }
        this.callback = null;
    }

    /**
     * Parses decimal degrees, "degrees minutes" or "degrees minutes seconds".
     * Returns 0 for input that cannot be parsed.
     */
    public double parseCoordinate(String input) {
        try {
            Matcher m = coordinatePattern.matcher(input);
            if (!m.matches()) {
                return 0.0d;
            }
            // Exactly one group is set on a match. Group 1 holds decimal degrees, group 2 "degrees
            // minutes" and group 3 "degrees minutes seconds".
            String strDegree = m.group(1);
            String strDegMin = m.group(2);
            String strDegMinSec = m.group(3);
            if (strDegMinSec != null) {
                String[] fields = strDegMinSec.split(" ");
                if (fields.length == 0) {
                    return 0.0d;
                }
                String degree = fields[0];
                // Missing trailing fields count as zero. For example, "62 30 36" gives 62 + 30/60
                // + 36/3600 = 62.51.
                String minute = fields.length > 1 ? fields[1] : "0";
                String second = fields.length == 3 ? fields[2] : "0";
                double degrees = Double.parseDouble(degree);
                double minutes = Double.parseDouble(minute);
                double seconds = Double.parseDouble(second);
                return degrees + (minutes / 60.0d) + (seconds / 3600.0d);
            } else if (strDegMin != null) {
                String[] fields = strDegMin.split(" ");
                if (fields.length == 0) {
                    return 0.0d;
                }
                String degree = fields[0];
                // A trailing space is matched by the pattern and dropped by split, so "62 " gives
                // 62, while "62 30" gives 62.5.
                String minute = fields.length > 1 ? fields[1] : "0";
                double degrees = Double.parseDouble(degree);
                double minutes = Double.parseDouble(minute);
                return degrees + (minutes / 60.0d);
            } else if (strDegree != null) {
                return Double.parseDouble(strDegree);
            }
            return 0.0d;
        } catch (Exception e) {
            return 0.0d;
        }
    }

    /**
     * Deletion goes through the session of the MapApp reached from the context, which requires
     * that context's application to be a MapApp.
     */
    public void removeFromMap(Context context) {
        Assert.notNull(context);
        ((MapApp) context.getApplicationContext()).getSession().deleteItem(this);
    }

    /**
     * An empty hook for subclasses. showSaveRouteDialog passes the typed text to it unchanged,
     * even when it is blank.
     */
    public void onRouteNamed(Context context, String routeName) {
    }

    /**
     * Displays a confirm message to the user before this object is deleted.
     */
    public void confirmDelete(final Context context) {
        Assert.notNull(context);
        Assert.notNull(this.viewHelper);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (this instanceof Waypoint) {
            builder.setTitle(context.getString(R.string.dialog_marker_delete));
            builder.setMessage(context.getString(R.string.dialog_marker_delete_confirm));
        } else if (this instanceof Route) {
            builder.setTitle(context.getString(R.string.dialog_route_delete));
            builder.setMessage(context.getString(R.string.dialog_route_delete_confirm));
        } else if (this instanceof TrackerItem) {
            builder.setTitle(context.getString(R.string.dialog_tracker_delete));
            builder.setMessage(context.getString(R.string.dialog_tracker_delete_confirm));
        } else {
            return;
        }

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item leaves the session before its editing state is reset.
                removeFromMap(context);
                resetState();
                // Detached first, so that closing the dialog does not save and draw it again.
                NavigableObjectDialog nod = viewHelper;
                viewHelper = null;
                nod.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Asks the user for a route name and passes it to onRouteNamed.
     */
    public void showSaveRouteDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.menu_route_save));
        builder.setMessage(context.getString(R.string.save_route_name));
        final EditText editText = new EditText(context);
        editText.setText(getName());
        builder.setView(editText);

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                onRouteNamed(context, text);
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Only trackers have a trail to clear, so this is a no-op for every other type.
     */
    public void clearRoute() {
        if (this instanceof TrackerItem) {
            ((TrackerItem) this).getTrail().clearRoute();
        }
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    /**
     * A class can use this member function to display the editable view for this object.
     * The view is attached to the given context.
     */
    public void attach(Context context) {
        attachWithCallback(context, null);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * viewHelper is set before show so the dialog can reach it while it starts. If show throws,
     * the error is only logged, the callback is not stored, and viewHelper stays set to the failed
     * dialog.
     */
    public void attachWithCallback(Context context, Callback callback) {
        try {
            NavigableObjectDialog navigableObjectDialog = new NavigableObjectDialog(context, this);
            this.viewHelper = navigableObjectDialog;
            navigableObjectDialog.show(context);
            this.callback = callback;
        } catch (Exception e) {
            TrackerLog.debug(TAG, e.getMessage());
        }
    }

    /**
     * Set a subtitle for this object.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Creates a view for this map item.
     */
    public View createView(LayoutInflater inflater, Context context, ViewGroup viewGroup) {
        NavigableObjectDialog navigableObjectDialog = new NavigableObjectDialog(context, this);
        this.viewHelper = navigableObjectDialog;
        return navigableObjectDialog.createView(inflater, viewGroup);
    }

    /**
     * The base has no commands. getCommandCount returns 0, so getFunctionLabel reads only
     * functionList.
     */
    public Object getCommand(int i) {
        return null;
    }

    /**
     * Shows this object and centers the map on it.
     */
    public void showOnMap() {
        MapApp app = MapApp.getInstance();
        show();
        if (getLocation() != null) {
            app.centerTo(this.getLocation());
        } else if (this instanceof Route) {
            Route route = (Route) this;
            List<Location> locations = route.getLocations();
            if (locations != null && locations.size() > 0) {
                app.centerTo(new GeoPoint(locations.get(0)));
            }
        }
    }

    public int getCommandCount() {
        return 0;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    protected String formatCoordinate(double coordinate, int system) {
        // For example, 62.5 gives "62.500000" in decimal form and "62°30.00000'" in
        // degrees-minutes form. String.format here uses the default locale, so the decimal
        // separator can differ.
        if (system == CoordinateFormat.Format_WGS84_decimal.ordinal()) {
            return String.format("%.06f", coordinate);
        }
        // The cast truncates toward zero, and the minutes use the absolute remainder, so -1.5
        // gives deg -1 and 30 minutes. Between 0 and -1 deg is 0, so the sign is written apart.
        int deg = (int) coordinate;
        String sign = (coordinate < 0.0d && deg == 0) ? "-" : "";
        double minutes = Math.abs(coordinate - deg) * 60.0d;
        if (system == CoordinateFormat.Format_WGS84_degrees_minutes.ordinal()) {
            return String.format("%s%d°%.05f'", sign, deg, minutes);
        }
        // Any system other than the first two gets seconds. For example, 62.51 gives minutes 30.6,
        // min 30, and seconds 0.6 × 60 = 36, which prints as "62° 30' 36.000\"".
        int min = (int) minutes;
        return String.format("%s%d° %d' %.3f\"", sign, deg, min, (minutes - min) * 60.0d);
    }

    /**
     * The new icon index is written to the database first, and then the session redraws the item.
     * The value should be a valid index into getOptions(), or getAnchor falls back to center.
     */
    public void setIcon(int icon) {
        MapDatabase db = MapDatabase.peekInstance();

        if (db != null) {
            db.updateObjectValue(getIndex(), getType(), Integer.toString(icon), "Icon");
        }
        this.icon = icon;
        if (MapApp.getInstance() != null) {
            MapApp.getInstance().getSession().reloadItem(this);
        }
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it reaches a FragmentActivity. It
     * returns null once the chain ends in a context that is not a wrapper.
     */
    protected FragmentActivity findFragmentActivity(View view) {
        Context context = view.getContext();
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
    }

    /**
     * Unlike setName and setIcon, this neither persists the value nor reloads the session.
     */
    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public String getColorName() {
        return this.colorName;
    }

    /**
     * Each call stores the name in memory, writes it to the database when one is open, and shares
     * the item to teams. applyKeyValue calls it for every name edit.
     */
    public void setName(String name) {
        this.name = name;

        MapDatabase db = MapDatabase.peekInstance();

        if (db != null) {
            db.updateObjectValue(getIndex(), getType(), name, "Name");
        }
        SharingManager.getInstance().shareTrackerToTeams(this);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Uses the same spec as loadIconBitmap, with the color in the second part. A color missing
     * from the table, or a spec of any other shape, gives null. The color is resolved against the
     * MapApp instance.
     */
    public Integer getColor(String icon) {
        String color;
        if (icon == null) {
            return null;
        }
        String[] parts = icon.split("\\.");
        if (parts.length == 2 || parts.length == 3) {
            color = parts[1];
        } else {
            color = null;
        }
        if (color != null) {
            TrackerLog.info(TAG, getName() + " getColor " + color);
            Integer colorId = (Integer) colorResources.get(color);
            if (colorId != null) {
                return ContextCompat.getColor(MapApp.getInstance(), colorId);
            }
            return null;
        }
        return null;
    }

    public void onTextChanged(String str) {
    }

    /**
     * key is the string id of the edited field. The first non-empty latitude or longitude creates
     * a GeoPoint at 0,0, and the value is then stored in microdegrees. For example, "62 30" gives
     * 62.5 and then 62500000, and the cast truncates any fraction finer than that. Input that does
     * not parse stores 0, because parseCoordinate returns 0 instead of throwing. The tracker keys
     * are ignored for other types.
     */
    public void applyKeyValue(Context context, int key, String value) {

        TrackerLog.info(TAG, "setValueForKey " + context.getResources().getString(key));

        if (key == R.string.key_name) {
            setName(value);
        } else if (key == R.string.key_latitude) {
            if (this.location == null && value.length() > 0) {
                this.location = new GeoPoint(0, 0);
            }
            try {
                if (this.location != null) {
                    double coord = this.parseCoordinate(value) * 1000000.0d;
                    this.location.setLatitudeE6((int) coord);
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (key == R.string.key_longitude) {
            if (this.location == null && value.length() > 0) {
                this.location = new GeoPoint(0, 0);
            }
            try {
                if (this.location != null) {
                    double coord = this.parseCoordinate(value) * 1000000.0d;
                    this.location.setLongitudeE6((int) coord);
                }
            } catch (NumberFormatException ignored) {
            }
        } else if ((key == R.string.key_SMS_password) && (this instanceof TrackerItem)) {
            TrackerItem item = (TrackerItem) this;
            item.setSmsPassword(value);
        }
        else if ((key == R.string.key_imei) && (this instanceof TrackerItem)) {
            TrackerItem item = (TrackerItem) this;
            item.setImei(value);
        }
        else if ((key == R.string.key_apn) && (this instanceof TrackerItem)) {
            TrackerItem item = (TrackerItem) this;
            item.setApn(value);
        }
    }


    public Date getDate() {
        return this.date;
    }

    /**
     * The flag is persisted only once the item has a database index. A new item keeps it in memory
     * until save stores the whole item.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;

        MapDatabase db = MapDatabase.peekInstance();
        if (db != null && this.getIndex() > 0) {
            db.updateObjectValue(getIndex(), getType(), Integer.toString(visible ? 1 : 0), "Visible");
        }
    }

    public abstract int[] getLabelIds();

    public NavigableObjectDialog getViewHelper() {
        return this.viewHelper;
    }

    public abstract String getFieldText(int key);

    /**
     * Does nothing without a location. The coordinate system preference is stored as a string,
     * with "0" meaning decimal, and must parse as an integer. The outer format uses Locale.US, but
     * the coordinates were already formatted in the default locale. The message combines the app
     * name, the item name, a header and a maps query link built from the two coordinates.
     */
    public void shareLocation(Context context) {
        Assert.notNull(context);
        if (getLocation() == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance());
        Object[] args = new Object[5];
        String value = settings.getString("coordinate_system_preference", "0");
        args[0] = context.getString(R.string.app_name);
        args[1] = this.getName();
        args[2] = context.getString(R.string.SMS_position_header);
        args[3] = this.formatLatitude(Integer.parseInt(value));
        args[4] = this.formatLongitude(Integer.parseInt(value));
        sendShare(context, String.format(Locale.US, "%s: %s %s https://maps.google.com/maps?q=%s,%s", args), String.format("%s %s", this.getName(), context.getString(R.string.SMS_position_header)));
    }

    /**
     * Sends plain text through the system chooser. FLAG_ACTIVITY_NEW_DOCUMENT opens the share
     * target as a separate document task.
     */
    public void sendShare(Context context, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.how_to_share)));
    }

    public abstract boolean isFieldEditable(int key);

    public void onMenuAction(View view, int index, MenuListener listener) {
    }

    /**
     * Prepares this object for navigation.
     */
    public abstract void prepareNavigation();

    /**
     * Reset whatever interactive editing state this object might be in.
     */
    public abstract void resetState();

    public String getCommandLabel(int i) {
        return "";
    }

    /**
     * Takes a raw index into functionList with no command offset. This differs from
     * getFunctionLabel, which shifts the index past the commands first.
     */
    public MenuFunction getFunction(int i) {
        return (MenuFunction) this.functionList.get(i);
    }

    /**
     * The first getCommandCount() indices are commands and the rest are functions shifted by that
     * count. With 2 commands, index 3 reads functionList[1]. A missing command gives an empty
     * label.
     */
    public String getFunctionLabel(Context context, int index) {
        int commandCount = getCommandCount();
        if (commandCount <= 0 || index >= getCommandCount()) {
            return context.getResources().getString(((MenuFunction) this.functionList.get(index - getCommandCount())).labelRes);
        }
        TrackerCommand command = (TrackerCommand) getCommand(index);
        if (command != null) {
            return command.getLabel();
        }
        return "";
    }

    /**
     * Counts only functionList, so commands are not included.
     */
    public int getFunctionCount() {
        return this.functionList.size();
    }

    public String getDescription() {
        return this.subtitle;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * The ordinals 0, 1 and 2 are the integer values that formatCoordinate and the sharing
     * preference use as the coordinate system.
     */
    enum CoordinateFormat {
        Format_WGS84_decimal,
        Format_WGS84_degrees_minutes,
        Format_WGS84_degrees_minutes_seconds;
    }

    /**
     * labelRes holds the same func_ string ids that onMenuClick compares against. An iconRes of 0
     * means no icon, and enabled starts false.
     */
    public static class MenuFunction {
        int iconRes;
        int labelRes;
        boolean enabled;

        public MenuFunction(int labelRes, int iconRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.enabled = false;
        }
    }

    /**
     * Only save calls this, once an edit that was started with attachWithCallback ends.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Passed to onMenuAction, which the base class leaves empty.
     */
    public interface MenuListener {
        void onAction();
    }

}
