// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView: keeps the camera, map type, style, UI settings, listeners and the shapes and
 * overlays added to it; draws nothing. Camera listeners are called on the main looper after the change,
 * as the real map does after a frame; taps and drags on the MapView reach the click listeners and the camera.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2, maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private boolean moving;
    private OnMapClickListener mapClick;
    private OnMapLongClickListener mapLongClick;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraIdleListener idle;
    private OnMarkerClickListener markerClick;
    private OnPolylineClickListener polylineClick;
    private OnPolygonClickListener polygonClick;
    private final Runnable fireIdle = () -> {
        moving = false;
        if (idle != null) idle.onCameraIdle();
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.change.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** null clears the style; false if the style's JSON does not parse (the style is then not used). */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        this.style = style;
        return true;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
        setCamera(camera, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
        setCamera(camera, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClick = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStarted = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idle = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClick = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClick = listener;
    }

    /**
     * The listener is kept but never called in this stub, because taps are checked only against
     * markers and polylines; the real map calls it for taps on clickable polygons.
     */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClick = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, polygons);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options, tileOverlays);
    }

    // Stand-in only: what the map holds, for tests (the real map draws these instead).
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(polylines); }
    public List<Polygon> getPolygons() { return Collections.unmodifiableList(polygons); }
    public List<Circle> getCircles() { return Collections.unmodifiableList(circles); }
    public List<TileOverlay> getTileOverlays() { return Collections.unmodifiableList(tileOverlays); }
    public MapStyleOptions getMapStyle() { return style; }

    /** Sets the camera (zoom kept within the preferences) and tells the camera listeners on the main looper. */
    private void setCamera(CameraPosition c, int reason) {
        CameraPosition old = camera;
        camera = new CameraPosition(c.target, Math.max(minZoom, Math.min(maxZoom, c.zoom)), c.tilt, c.bearing);
        if (old.target.equals(camera.target) && old.zoom == camera.zoom && old.bearing == camera.bearing && old.tilt == camera.tilt) return;
        if (!moving) {
            moving = true;
            main.post(() -> {
                if (moveStarted != null) moveStarted.onCameraMoveStarted(reason);
            });
        }
        if (reason != OnCameraMoveStartedListener.REASON_GESTURE) gestureEnded();
    }

    /** A drag on the view pans the camera by (dx, dy) pixels. */
    void scrollBy(float dx, float dy) {
        // Only one-finger drags move the camera in this stub; the real map also zooms, tilts and
        // rotates the camera on pinch, double-tap, two-finger and twist gestures.
        if (!uiSettings.isScrollGesturesEnabled()) return;
        LatLng target = getProjection().fromScreenLocation(new Point(view.getWidth() / 2 + Math.round(dx), view.getHeight() / 2 + Math.round(dy)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** The camera has stopped: onCameraIdle follows on the main looper. */
    void gestureEnded() {
        if (!moving) return;
        main.removeCallbacks(fireIdle);
        main.post(fireIdle);
    }

    void longClick(float x, float y) {
        if (mapLongClick != null) mapLongClick.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
    }

    /** A tap goes to the top marker within reach, else the top clickable polyline within reach, else the map. */
    void click(float x, float y) {
        Projection p = getProjection();
        // A tap counts within 24 dp of a marker's position or of a polyline's segments. The real
        // map instead hits a marker where its icon is drawn, which depends on the icon's size and
        // anchor.
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        Marker marker = null;
        for (Marker m : markers) {
            Point s = p.toScreenLocation(m.getPosition());
            if (Math.hypot(s.x - x, s.y - y) <= reach && (marker == null || m.getZIndex() >= marker.getZIndex())) marker = m;
        }
        // After centring on the marker, the real map also opens the marker's info window; this
        // stub opens none.
        if (marker != null) {
            // Without a listener, or when it returns false, the real map centres on the marker.
            if (markerClick == null || !markerClick.onMarkerClick(marker)) animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return;
        }
        Polyline line = null;
        for (Polyline l : polylines) {
            if (l.isClickable() && (line == null || l.getZIndex() >= line.getZIndex()) && near(p, l.getPoints(), x, y, reach)) line = l;
        }
        if (line != null) {
            if (polylineClick != null) polylineClick.onPolylineClick(line);
        } else if (mapClick != null) {
            mapClick.onMapClick(p.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private static boolean near(Projection p, List<LatLng> points, float x, float y, float reach) {
        for (int i = 1; i < points.size(); i++) {
            Point a = p.toScreenLocation(points.get(i - 1)), b = p.toScreenLocation(points.get(i));
            double len2 = (double) (b.x - a.x) * (b.x - a.x) + (double) (b.y - a.y) * (b.y - a.y);
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / len2));
            if (Math.hypot(a.x + t * (b.x - a.x) - x, a.y + t * (b.y - a.y) - y) <= reach) return true;
        }
        return false;
    }
}
