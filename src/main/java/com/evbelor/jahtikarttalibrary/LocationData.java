package com.evbelor.jahtikarttalibrary;

/**
 * A shared position: c holds the geo URI (see GeoUri).
 */
public class LocationData {

    private String c;

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }
}
