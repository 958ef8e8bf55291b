// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map; kept in the map's list until removed. */
public final class Marker {
    private final List<Marker> map;
    private final String title;
    private final float zIndex;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private Object tag;

    public Marker(MarkerOptions o, List<Marker> map) {
        this.map = map;
        position = o.position;
        title = o.title;
        icon = o.icon;
        zIndex = o.zIndex;
        rotation = o.rotation;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
