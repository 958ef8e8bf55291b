/*
 * Keeps an ordered list of Android Location points and draws them on a Google map, either as a
 * route line with a wider white outline or as a filled polygon. A location at latitude and
 * longitude -180 is not a point: it splits the list into segments. For a polygon, the first
 * segment is the outer ring and each later segment is a hole. Points enter through addLocation or
 * insertLocation, which copy them and call refreshRoute; refreshRoute trims old points, recomputes
 * the length and redraws through pushPoints, prepareNavigation and updateOverlays. Map objects are
 * created once and then only get new points, until resetState removes them so that the next
 * prepareNavigation rebuilds them. loadAppData fills the area fields from JSON, and getFieldText
 * formats every key in keyIds for display.
 */
package app.areas;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.evbelor.util.AppData;
import com.evbelor.util.RouteSimplifier;
import com.jorma.jahtikartta.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * A map item whose geometry is the locations list; routeLine, outlineLine and polygon exist only
 * between updateOverlays creating them and resetState removing them.
 */
public class Route extends MapItem {
    private static final String TAG2 = "j";

    /**
     * Every id here has a case in getFieldText.
     */
    private static int[] keyIds = {
            R.string.key_name, R.string.key_file_name, R.string.key_route_length, R.string.key_area,
            R.string.key_show_as_area, R.string.key_club_name,
            R.string.key_copyright, R.string.key_expires, R.string.key_created
    };

    /**
     * Raw list of Location objects; insertLocation keeps it in ascending time order, and entries
     * at (-180,-180) are segment separators.
     */
    List locations = new ArrayList();

    /**
     * Drawn in the route colour above outlineLine, which is white and two pixels wider so it shows
     * as a border; polygon is used instead of both when showAsArea is set.
     */
    private Polyline routeLine;
    private Polyline outlineLine;
    private Polygon polygon;

    /**
     * Metres, from calculateLength, which counts no distance across a separator.
     */
    private long length;
    /**
     * Cache for computeBounds; null means it must be recomputed, and refreshRoute and addLocations
     * clear it.
     */
    CoordBounds bounds;
    /**
     * Set by loadAppData as the stored size divided by 10000, and shown only when the level is
     * 999999.
     */
    private double areaSize;
    private String areaName = null;
    private String clubName = null;
    private boolean thickLine = false;
    private boolean locked = false;

    private String appDataJson;
    /**
     * Parsed lazily from appDataJson by getAppData and then kept.
     */
    private AppData appData;

    int color = Color.BLUE;
    boolean showAsArea;
    /**
     * While true, refreshRoute always rebounds, updateLastLocation acts, and a newly created
     * routeLine is not clickable.
     */
    boolean editing = false;
    private String fileName = null;
    /**
     * A negative value turns off age trimming in refreshRoute.
     */
    long maxAgeSeconds = -1;
    /**
     * insertLocation simplifies the list once its size exceeds thinStep + 40, which is 50 at
     * first, and then raises thinStep by 10, so the next pass waits until the size exceeds 60.
     */
    private int thinStep = 10;

    /**
     * The same Location objects are added, not copies; the length stays 0 for an empty list.
     */
    public Route(String name, List locs) {
        setName(name);
        locations.addAll(locs);
        if (locations.size() > 0)
             setLength(calculateLength(locs));
    }

    /**
     * Builds a new list on every call, so each line redraw converts the whole route again.
     */
    private List toLatLngs() {
        List<LatLng> points = new ArrayList<LatLng>();
        for (Object location: this.locations) {
            Location loc = (Location)location;
            // A separator (-180,-180) is no point on the line; the segments are joined.
            if ((loc.getLongitude() == -180.0) && (loc.getLatitude() == -180.0))
                continue;
            LatLng pt = new LatLng(loc.getLatitude(), loc.getLongitude());
            points.add(pt);
        }
        return points;
    }
    // split locations into a list of lists; a location at -180,-180 separates segments
    public static List splitSegments(List locations) {
        List segments = new ArrayList();
        List segment = new ArrayList();
        segments.add(segment);
        for (int ix=0; ix < locations.size(); ix++) {
            Location loc = (Location)locations.get(ix);
            if ((loc.getLongitude() == -180.0) && (loc.getLatitude() == -180.0)) {
                segment = new ArrayList();
                segments.add(segment);
            } else {
                segment.add(loc);
            }
        }
        return segments;
    }

    /**
     * Same splitting as splitSegments but yields LatLng lists, which updateOverlays passes to the
     * polygon as its ring and holes.
     */
    public static List splitLatLngSegments(List locations) {
        List segments = new ArrayList();
        List segment = new ArrayList();
        segments.add(segment);
        for (int ix=0; ix < locations.size(); ix++) {
            Location loc = (Location)locations.get(ix);
            if ((loc.getLongitude() == -180.0) && (loc.getLatitude() == -180.0)) {
                segment = new ArrayList();
                segments.add(segment);
            } else {
                LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                segment.add(latlng);
            }
        }
        return segments;
    }


    /**
     * Treats the segment as a closed ring on a sphere and sums, edge by edge, the signed spherical
     * excess of the triangle formed by the edge and the north pole (L'Huilier's formula); the
     * result is in hectares.
     */
    private double calculateSegmentArea(List locations) {
        // Fewer than three points enclose nothing; this also guarantees that get(ix + 1) exists on
        // the first pass.
        if (locations.size() < 3) return 0;

        double a2 = 0.0;
        double tlon2 = 0;
        double tlat2 = 0;
        double tct2 = 0;
        double r = 6371.0;    // Earth radius km

        for (int ix = 0; ix < locations.size(); ix++)
        {
            Location loc = (Location) locations.get(ix);
            double tlon1, tlat1, tlon3, tlat3;
            double tct1, tct3;

            // The first pass reads vertices 0 and 1; later passes reuse the previous end point
            // held in tlon2, tlat2 and tct2 as the start, and the modulo wraps the last edge back
            // to vertex 0 so the ring closes.
            if (ix == 0)
            {
                // these are used in next loop
                tlon1 = Math.toRadians(loc.getLongitude());
                tlat1 = Math.toRadians(loc.getLatitude());
                loc = (Location) locations.get(ix + 1);
                tlon3 = Math.toRadians(loc.getLongitude());
                tlat3 = Math.toRadians(loc.getLatitude());
                tct1 = Math.cos(tlat1);
                tct3 = Math.cos(tlat3);
            }
            else
            {
                tlon1 = tlon2;
                tct1 = tct2;
                tlat1 = tlat2;
                loc = (Location) locations.get((ix + 1) % locations.size());
                tlon3 = Math.toRadians(loc.getLongitude());
                tlat3 = Math.toRadians(loc.getLatitude());
                tct3 = Math.cos(tlat3);
            }

            // An edge along a meridian forms a triangle of zero area with the pole, but its end
            // point must still become the next start.
            if (tlon1 == tlon3) {
                tlon2 = tlon3;
                tlat2 = tlat3;
                tct2 = tct3;
                continue;    // No line on a meridian
            }

            // Haversine distance between the edge's end points on the unit sphere, using
            // halfVersine for hav.
            double arc = 2.0 * Math.asin(Math.sqrt(halfVersine(tlat3 - tlat1) + tct1 * tct3 * halfVersine(tlon3 - tlon1)));
            // Unit sphere
            double alpha = 0.5 * Math.PI - tlat3;
            double beta = 0.5 * Math.PI - tlat1;
            double gamma = 0.5 * (arc + alpha + beta);
            // L'Huilier: tan(E/4) is the square root of
            // tan(s/2)·tan((s-a)/2)·tan((s-b)/2)·tan((s-c)/2), where gamma is the half perimeter
            // s.
            double sinus = Math.tan(0.5 * gamma) * Math.tan(0.5 * (gamma - arc)) * Math.tan(0.5 * (gamma - alpha)) * Math.tan(0.5 * (gamma - beta));
            double E = Math.abs(4.0 * Math.atan(Math.sqrt(Math.abs(sinus))));
            // Westward edges count as negative, so the triangles on opposite sides of the ring
            // cancel down to the enclosed area.
            if (tlon3 < tlon1)
                E = -E;
            a2 = a2 + E;
            tlon2 = tlon3;
            tlat2 = tlat3;
            tct2 = tct3;
        }

        // Unit-sphere area times the squared radius gives km², and times 100 gives hectares; e.g.
        // a2 = 0.000001 gives about 40.59 km², which is 4059 ha.
        double area = a2 * r * r;
        double cent2m = 100;
        return Math.abs(area) * cent2m;
    }

    /**
     * Adds Location.distanceTo over consecutive points within each segment; the compound += on an
     * int truncates each step, so three steps of 10.7 m give 30, not 32.
     */
    public static int calculateLength(List locations) {
        int length = 0;
        List segments = splitSegments(locations);
        for (int ix=0; ix < segments.size(); ix++) {
            List segment = (List)segments.get(ix);
            for (int jx=0; jx < segment.size() - 1; jx++) {
                Location loc1 = (Location)segment.get(jx);
                Location loc2 = (Location)segment.get(jx + 1);
                length += loc1.distanceTo(loc2);
            }
        }
        return length;
    }

    /**
     * Creates a map object only when it is missing and then refreshes the points of the lines; the
     * color argument affects only a newly created routeLine.
     */
    public void updateOverlays(int color) {
        if (getMap() == null) return;

        // The polygon is built once; later location changes do not reach it until resetState
        // clears it.
        if (showAsArea && (polygon == null)) {
            List segments = splitLatLngSegments(locations);
            List firstSegment = (List)segments.get(0);
            // With an empty outer ring, the method returns before the line branch too, so nothing
            // is drawn.
            if (firstSegment.size() == 0) return;
            segments.remove(0);     // first is the outline and remove this from the list
            Dialog dialog = null;
            // More than five holes shows a progress dialog, which is dismissed after addPolygon in
            // the same call.
            if (segments.size() > 5)
                dialog = createProgressDialog();
            PolygonOptions options = new PolygonOptions()
                .strokeColor(Color.BLACK)
                    .addAll(firstSegment)
                    .fillColor(Color.argb(20, 0, 255, 0))
                    .zIndex(3).strokeWidth(8);

            Iterator iterator = segments.iterator();
            while (iterator.hasNext()) {
                List interior = (List)iterator.next();
                options.addHole(interior);
            }

            segments.clear();
            polygon = getMap().addPolygon(options);
            if (dialog != null) {
                dialog.dismiss();
            }
            polygon.setTag(this);
        }
        // thickLine selects z-index 2 instead of 3; the outline's z-index 1 keeps it beneath the
        // route line.
        if (!showAsArea && (routeLine == null) && (locations.size() > 0)) {
            routeLine = getMap().addPolyline(new PolylineOptions()
                .width(8)
                .zIndex((thickLine) ? 2:3)
                .color(color));
            outlineLine = getMap().addPolyline(new PolylineOptions().width(10).zIndex(1).color(Color.WHITE));
            routeLine.setTag(this);
            // Clickability is set only at creation, so a later setEditing call does not change an
            // existing line.
            if (!editing)
                routeLine.setClickable(true);
        }
        if (routeLine != null)
            routeLine.setPoints(toLatLngs());
        if (outlineLine != null) {
            outlineLine.setPoints(toLatLngs());
        }
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Without JSON, an empty AppData is created and cached, so JSON set afterwards is not parsed
     * by this method.
     */
    public AppData getAppData() {
        if (appData != null) return appData;
        if (appDataJson == null) return appData = new AppData();
        if (appDataJson != null) {
            appData = new Gson().fromJson(appDataJson,AppData.class);
        }
        return appData;
    }

    @Override
    public GeoPoint getLocation() {
        if ((locations == null) || (locations.size() == 0)) return null;
        return new GeoPoint( (Location)locations.get(locations.size() - 1) );
    }

    public double getAreaSize() {
        return areaSize;
    }

    public String getAreaName() {
        return areaName;
    }


   /**
    * Returns the cached value if present; otherwise it scans all non-separator points for their
    * minimum and maximum latitude and longitude.
    */
   public  CoordBounds computeBounds() {
       if (bounds != null)  return bounds;
       List locs = getLocations();
       GeoPoint pt;
       // min starts at the largest value and max at the smallest, so the first real point replaces
       // both.
       GeoPoint min = new GeoPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);
       GeoPoint max = new GeoPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);
       // An empty list returns null here, since bounds was null, and nothing is cached.
       if (locs.size() == 0) return bounds;
       for (int ix=0; ix < locs.size(); ix++) {
           Location loc = (Location)locs.get(ix);
           pt = new GeoPoint(loc);
           if ((pt.getLatitude() == -180.0) && (pt.getLongitude() == -180.0))
               continue;
           if (pt.getLatitudeE6() < min.getLatitudeE6())
               min.setLatitudeE6(pt.getLatitudeE6());
           if (pt.getLongitudeE6() < min.getLongitudeE6())
               min.setLongitudeE6(pt.getLongitudeE6());
           if (pt.getLatitudeE6() > max.getLatitudeE6())
               max.setLatitudeE6(pt.getLatitudeE6());
           if (pt.getLongitudeE6() > max.getLongitudeE6())
               max.setLongitudeE6(pt.getLongitudeE6());
       }
       bounds = new CoordBounds(min.getLatitude(), min.getLongitude(), max.getLatitude(), max.getLongitude());
       return bounds;
   }

    public String getClubName() {
        return clubName;
    }

    public String getAppDataJson() {
        return appDataJson;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isShowAsArea() {
        return showAsArea;
    }

    @Override
    public int[] getLabelIds() {
        return keyIds;
    }

    public List getSimplifiedLocations() {
        return RouteSimplifier.simplify(getLocations(), 10000);
    }

    @Override
    public String getFieldText(int key) {
        switch (key) {
            case R.string.key_name:
                return getName();
            case R.string.key_file_name:
                if (fileName == null) return "";
                return fileName;
            case R.string.key_route_length:
                // Metres to kilometres with three decimals, e.g. 12345 gives "12.345 km"; the
                // decimal separator follows the default locale.
                return String.format("%.03f km", ((double)length/1000));
            case R.string.key_area:
                // Level 999999 is set by loadAppData, so areas loaded from app data show their
                // stored size and all others compute it from their geometry.
                if (getLevel() == 999999) {
                    if (areaSize != 0) {
                        // we read it from appdata
                        return String.format("%.03f HA", areaSize);
                    }
                    return "";
                }
                return String.format("%.01f ha",computeArea());
            case R.string.key_club_name:
                if (clubName == null) return "";
                return clubName;
            case R.string.key_copyright:
                if (getAppDataJson() == null) return "";
                // Parses appDataJson again on each call instead of using the getAppData cache.
                AppData appData = new Gson().fromJson(getAppDataJson(), AppData.class);
                if (appData == null) return "";
                if (appData.getCopyright() == null) return "";
                return appData.getCopyright();

            case R.string.key_expires:
                if (getAppDataJson() == null) return "";
                appData = new Gson().fromJson(getAppDataJson(), AppData.class);
                if (appData == null) return "";
                if (appData.getExpires() == null) return "";
                return appData.getExpires();

            case R.string.key_show_as_area:
                String yn;
                if (showAsArea)
                    yn = MapApp.getInstance().getString(android.R.string.yes);
                else
                    yn = MapApp.getInstance().getString(android.R.string.no);
                return yn;

            case R.string.key_created:
                if (getDate() == null) return "";
                // Formats in the default time zone and locale.
                DateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                return formatter.format(getDate());

        }
        return "";
    }

    public List getLocations() {
        return locations;
    }


    public long getLength() {
        return length;
    }

    @Override
    public void initView(Context context) {
        // Rebuilds functionList from functions: only remove and download tiles are always enabled
        // and listed, hide is listed only while visible, and every other function is disabled and
        // left out.
        functionList.clear();

        for (MenuFunction function: functions) {
            function.enabled = false;
            if (function.labelRes == R.string.func_remove) {
                function.enabled = true;
                functionList.add(function);
            } else if (function.labelRes == R.string.func_hide){
                if (isVisible()){
                    function.enabled = true;
                    functionList.add(function);
                }
            } else if (function.labelRes == R.string.func_download_tiles){
                function.enabled = true;
                functionList.add(function);
            }
        }
    }

    @Override
    public boolean isFieldEditable(int key) {
        // Only the name and the show-as-area flag are editable.
        return ((key == R.string.key_name) || (key == R.string.key_show_as_area));
    }

    /**
     * Clears the bounds cache and recomputes the length in both branches; when maxAgeSeconds is 0
     * or more, the list must not be empty, because its last entry is read.
     */
    public void refreshRoute(boolean rebound) {

        if (editing) rebound = true;
        bounds = null;
        if (maxAgeSeconds < 0) {
            pushPoints(rebound);
            length=computeLength();
            return;
        }
        Location last = (Location)locations.get(locations.size() -1);
        // E.g. a last time of 3,600,000 ms with maxAgeSeconds 600 gives a threshold of 3,000,000
        // ms.
        long thres_time = last.getTime() - maxAgeSeconds * 1000;
        // drop locations older than maxAgeSeconds, keeping at least one
        while (locations.size() > 1) {
            Location loc = (Location)locations.get(0);
            // Only points strictly newer than the threshold stop the loop, so a point exactly at
            // the threshold is dropped.
            if (loc.getTime() > thres_time)  break;
            locations.remove(loc);
            rebound = true;
        }
        length=computeLength();
        pushPoints(rebound);
    }

    /**
     * hav(a), which equals sin²(a/2), as used by the haversine distance in calculateSegmentArea.
     */
    public double halfVersine(double a)
    {
        return (1.0 - Math.cos(a)) / 2.0;
    }

    /**
     * The expiry text is read as dd.MM.yyyy and parses to midnight at the start of that day in the
     * default time zone, so the route counts as expired throughout the named day; text that cannot
     * be parsed counts as expired.
     */
    public boolean isExpired(){
        if (getAppData() == null) return false;
        if (getAppData().getExpires() == null) return false;
        Date date;
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        try {
             date = formatter.parse(getAppData().getExpires() );
        } catch (ParseException e) {
            Log.e(TAG2, "Error parsing date " + e.getMessage());
            return true;
        }
        return (date.getTime() < System.currentTimeMillis());
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Only while editing: replaces the last entry with a copy of the given location, redraws the
     * existing lines and recomputes the length.
     */
    public void updateLastLocation(Location lastLocation) {

        if (!editing) return;
        if (locations.size() == 0) return;
        int size = locations.size();
        locations.remove(size - 1);
        Location location = new Location(lastLocation);
        locations.add(location);
        if (routeLine != null)
            routeLine.setPoints(toLatLngs());
        if (outlineLine != null)
            outlineLine.setPoints(toLatLngs());
        length = computeLength();
    }

    public void removeLastLocation() {
        if (locations.isEmpty()) return;
        removeLocation((Location) locations.get(locations.size() - 1));
    }

    /**
     * Removes every map object and lets prepareNavigation draw the route again from the remaining
     * points.
     */
    void removeLocation(Location location) {
        try {
            locations.remove(location);
            resetState();
            prepareNavigation();
        } catch (IndexOutOfBoundsException ex) {
            // ignored
        }
    }

    public void setAreaSize(double areaSize) {
        this.areaSize = areaSize;
    }

    public void setBounds(CoordBounds bounds) {
        this.bounds = bounds;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    @Override
    public void resetState() {
        if (polygon != null) polygon.remove();
        if (routeLine != null) routeLine.remove();
        routeLine = null;
        if (outlineLine != null) outlineLine.remove();
        outlineLine = null;
        polygon = null;
    }


    public void setColor(int color) {
        this.color = color;
    }

    public void setAppDataJson(String appDataJson) {
        this.appDataJson = appDataJson;
    }

    public Route() {
    }


    public Route(String name) {
        this.name=name;
    }

    // parameter can be full path;
    public void setFileName(String fileName) {
        // E.g. "dir/area.kml" gives "area" and "a.b.kml" gives "a.b"; null leaves the previous
        // name.
        if (fileName == null) return;
        this.fileName = new File(fileName).getName();
        if (this.fileName.lastIndexOf(".") != -1)
            this.fileName = this.fileName.substring(0, this.fileName.lastIndexOf("."));
    }

    @Override
    public void clearRoute() {
        // A route with one point or none is left as it is.
        if (locations.size() <=1) return;

        Location last = (Location)locations.get(locations.size() -1);
        locations.clear();
        locations.add(last);  // keep only the last location
        resetState();
        prepareNavigation();
    }

    /**
     * Names are read in Finnish unless the device language is Swedish or Norwegian; null text does
     * nothing, and an exception is only logged, so the assignments made before it stay in effect.
     */
    public void loadAppData(String text) {
        String languageToLoad  = MapApp.getInstance().getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if (text != null) {
            try {
                AppData data = new Gson().fromJson(text, AppData.class);
                this.areaName = (data.getAreaName() == null) ? "" :data.getAreaName().getFinnish();
                this.clubName = (data.getClubName() == null) ? "" :data.getClubName().getFinnish();
                if ((languageToLoad.equals("sv")) || (languageToLoad.equals("no")) || (languageToLoad.equals("nb"))  || (languageToLoad.equals("nn"))) {
                        this.areaName = (data.getAreaName() == null) ? "" :data.getAreaName().getSwedish();
                        this.clubName = (data.getClubName() == null) ? "" :data.getClubName().getSwedish();
                }
                if (areaName ==  null) areaName = "";
                if (clubName ==  null) clubName = "";
                setName(areaName);
                // The stored size is divided by 10000, e.g. 250000 becomes 25.0, which
                // getFieldText shows as hectares.
                setAreaSize( (data.getAreaSize() == null) ? 0.0 : data.getAreaSize().doubleValue() / 10000);
                // Marks this item for getFieldText as an app-data area with a stored size.
                setLevel(999999);
                showAsArea = true;
                setAppDataJson(text);
                TrackerLog.verbose(TAG2,"Appdata converted successfully areaname " +areaName + " desc: " +text);
            } catch (Exception ex) {
                TrackerLog.debug(TAG2,"Caught exception during reading appdata:" + ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void prepareNavigation() {
        // Areas are drawn even when not visible; routes are drawn only when visible.
        if ((!isVisible()) && (!showAsArea)) return;
        updateOverlays(color);
    }

    public void setShowAsArea(boolean showAsArea) {

        this.showAsArea = showAsArea;
        MapDatabase mapDatabase;
        // Index 0 skips both the database write of "1" or "0" and the session reload.
        if (getIndex() == 0) return;
        mapDatabase = MapDatabase.peekInstance();
        if (mapDatabase!=null) mapDatabase.updateObjectValue(getIndex(), MapDatabase.ObjectType.Route,
                (showAsArea) ? "1":"0" , "Area");
        MapApp.getInstance().getSession().reloadItem(this);
    }

    public void setMaxAgeSeconds(long maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setThickLine(boolean thickLine) {
        this.thickLine = thickLine;
    }

    /**
     * Adds the area of every segment, each treated as its own closed ring, in hectares.
     */
    public double computeArea() {
        double sum = 0;
        List segments = splitSegments(locations);
        for (int ix=0; ix < segments.size(); ix++) {
            List segment = (List)segments.get(ix);
            sum += calculateSegmentArea(segment);
        }
        return sum;
    }

    /**
     * The rebound argument is not read here; when no line exists, prepareNavigation may create
     * one, and if it still does not (hidden, or shown as an area) nothing is updated.
     */
    void pushPoints(boolean rebound) {
        if (locations.size() == 0) return;

        if (routeLine == null) {
            prepareNavigation();
        }

        if (routeLine == null) return;
        routeLine.setPoints(toLatLngs());
        if (outlineLine != null)
            outlineLine.setPoints(toLatLngs());

    }

    /**
     * Stores a copy, so later changes to the caller's Location do not move the point.
     */
    public void addLocation(Location location) {
        Location newLocation = new Location(location);
        locations.add(newLocation);
        refreshRoute(false); // no need to rebound
    }

    /**
     * Keeps the list in time order by scanning from the end; a point with an existing timestamp is
     * ignored. E.g. times [10, 20, 30]: 25 goes at index 2, 40 is appended with rebound false, and
     * 5 goes to the front.
     */
    public void insertLocation(Location location) {
        boolean rebound = true;
        if (locations.size() == 0) {
            addLocation(location);
            return;
        }
        if (locations.size() > thinStep + 40) {
            // The list is replaced by the simplified result, so earlier references to it no longer
            // follow this route.
            locations = RouteSimplifier.simplify(locations, thinStep);
            thinStep += 10;
        }
        int ix = locations.size() - 1;
        while (ix >= 0) {
            Location loc = (Location)locations.get(ix);
            if (loc.getTime() == location.getTime())  return;
            if (loc.getTime() < location.getTime()) break;
            --ix;
        }
        if (++ix == locations.size())
            rebound = false;

        locations.add(ix, new Location(location));
        refreshRoute(rebound);
    }

    /**
     * Appends the given objects themselves, not copies, with no age trimming and no map-object
     * creation; separators in the input keep their meaning.
     */
    public void addLocations(List locations) {
        if (locations == null) return;
        bounds = null;
        this.locations.addAll(locations);
        if (routeLine != null)  routeLine.setPoints(toLatLngs());
        if (outlineLine != null)  outlineLine.setPoints(toLatLngs());
        length=computeLength();
    }

    /**
     * Straight-line distance between the last two entries, truncated to whole metres.
     */
    public int getLastSegmentLength() {
        if (locations.size() < 2) return 0;
        Location loc1 = (Location) locations.get(locations.size() -1);
        Location loc2 = (Location) locations.get(locations.size() -2);
        return (int)loc1.distanceTo(loc2);
    }

    public int computeLength() {
        return calculateLength(getLocations());
    }

    /**
     * Indeterminate and not cancelable, and shown at once; the caller must dismiss it.
     */
    ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getAppContext());
        dialog.setMessage(getAppContext().getString(R.string.loading));
        dialog.setTitle(getName());

        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        dialog.show();
        return dialog;
    }

}
