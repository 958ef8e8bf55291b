// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle (centre, radius in metres) on the map; kept in the map's list until removed. */
public final class Circle {
    private final List<Circle> map;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions o, List<Circle> map) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
