// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels <-> lat/lng for one camera and view size: Web Mercator, the world 256 dp wide at zoom 0,
 * the camera target at the view centre, the map turned by the bearing (tilt is not drawn).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double world, cos, sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        world = 256 * density * Math.pow(2, camera.zoom);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin), (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] d = offset(point.x, point.y);
        return new LatLng(latitude(worldY(camera.target.latitude) + d[1]), camera.target.longitude + d[0] * 360 / world);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng[] corners = new LatLng[4];
        double west = Double.MAX_VALUE, east = -Double.MAX_VALUE, south = 90, north = -90;
        for (int i = 0; i < 4; i++) {
            double[] d = offset(i % 2 == 0 ? 0 : width, i < 2 ? height : 0);
            double lon = camera.target.longitude + d[0] * 360 / world, lat = latitude(worldY(camera.target.latitude) + d[1]);
            corners[i] = new LatLng(lat, lon);
            west = Math.min(west, lon);
            east = Math.max(east, lon);
            south = Math.min(south, lat);
            north = Math.max(north, lat);
        }
        if (east - west >= 360) {
            west = -180;
            east = 179.999999;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(corners[0], corners[1], corners[2], corners[3], bounds);
    }

    /** The world-pixel offset from the camera target of a screen point, with the bearing undone. */
    private double[] offset(double x, double y) {
        double sx = x - width / 2.0, sy = y - height / 2.0;
        return new double[] {sx * cos - sy * sin, sx * sin + sy * cos};
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * world;
    }

    private double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    private double latitude(double worldY) {
        double y = Math.max(0, Math.min(world, worldY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
