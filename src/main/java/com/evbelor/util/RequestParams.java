package com.evbelor.util;

import org.osmdroid.util.GeoPoint;

/**
 * One place search result: a name with either a point (offline place database) or a value such
 * as a Places place ID, in which case the point is null.
 */
public class RequestParams {
    private String name;
    private String value;
    private GeoPoint point;

    public RequestParams(String name, GeoPoint point) {
        this.name = name;
        this.point = point;
    }

    public RequestParams(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The result's point, or null when only a value is known.
     */
    public GeoPoint getPoint() {
        return point;
    }
}
