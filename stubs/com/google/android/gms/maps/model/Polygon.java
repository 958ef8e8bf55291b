// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled outline with holes on the map; kept in the map's list until removed. Not clickable (nothing makes it so). */
public final class Polygon {
    private final List<Polygon> map;
    private final List<List<LatLng>> holes;
    private final int fillColor;
    private List<LatLng> points;
    private Object tag;

    public Polygon(PolygonOptions o, List<Polygon> map) {
        this.map = map;
        points = new ArrayList<>(o.points);
        holes = new ArrayList<>(o.holes);
        fillColor = o.fillColor;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getFillColor() {
        return fillColor;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
