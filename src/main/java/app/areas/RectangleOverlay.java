/*
 * Draws a filled rectangle on a Google map between two opposite corners. Each corner setter stores
 * its point and calls redraw. Redraw removes the polygon while either corner is unset; otherwise
 * it creates the polygon once and later only moves its points. The map is held weakly, and clear
 * drops the polygon but keeps the corners.
 */
package app.areas;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RectangleOverlay {

  private final WeakReference<GoogleMap> mapRef;


  private Polygon polygon;
  private LatLng corner1;
  private LatLng corner2;


  public RectangleOverlay(GoogleMap map) {
    mapRef = new WeakReference<>(map);
  }

  public LatLng getCorner1() {
    return corner1;
  }

  public LatLng getCorner2() {
    return corner2;
  }


  void redraw() {
    if (mapRef.get() == null) {
      return;
    }

    if (corner1 == null || corner2 == null) {
      if (polygon != null) {
        polygon.remove();
      }
      polygon = null;
      return;
    }

    // The other two corners swap coordinates: corners (60.1, 24.9) and (60.2, 25.0) give (60.1,
    // 25.0) and (60.2, 24.9).
    LatLng corner3 = new LatLng(corner1.latitude, corner2.longitude);
    LatLng corner4 = new LatLng(corner2.latitude, corner1.longitude);

    // Walks around the rectangle in order and ends back at corner1.
    List<LatLng> path = new ArrayList<>();
    path.add(corner1);
    path.add(corner3);
    path.add(corner2);
    path.add(corner4);
    path.add(corner1);

    if (polygon == null) {
      PolygonOptions options = new PolygonOptions()
          .strokeColor(Color.BLACK)
          .addAll(path)
          .fillColor(Color.argb(40, 255, 0, 0))
          .zIndex(3)
          .strokeWidth(8)
      ;
      polygon = mapRef.get().addPolygon(options);
    } else {
      polygon.setPoints(path);
    }

    polygon.setPoints(path);

  }

  public void clear() {
    if (polygon == null) {
      return;
    }

    polygon.remove();
    polygon = null;

  }


  public void setCorner1(LatLng corner1) {
    this.corner1 = corner1;
    redraw();
  }

  public void setCorner2(LatLng corner2) {
    this.corner2 = corner2;
    redraw();
  }

}
