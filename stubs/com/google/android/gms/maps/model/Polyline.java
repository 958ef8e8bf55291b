// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on the map; kept in the map's list until removed. Clicks reach it only when clickable. */
public final class Polyline {
    private final List<Polyline> map;
    private final float width, zIndex;
    private final int color;
    private List<LatLng> points = new ArrayList<>();
    private boolean clickable;
    private Object tag;

    public Polyline(PolylineOptions o, List<Polyline> map) {
        this.map = map;
        width = o.width;
        zIndex = o.zIndex;
        color = o.color;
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

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
