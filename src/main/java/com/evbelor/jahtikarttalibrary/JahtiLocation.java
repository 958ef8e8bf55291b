package com.evbelor.jahtikarttalibrary;

import android.location.Location;

/**
 * Extends android.location.Location
 * to be able to hold extra fields parsed from geo uris.
 */

public class JahtiLocation extends Location {

    /**
     * The extra geo uri fields default to 0. flags has no setter here.
     */
    int satellites; // number of satellites
    int flags;
    int version;

    /**
     * Every instance gets the provider name "Jahtikartta", whatever its source.
     */
    public JahtiLocation() {
        super("Jahtikartta");
    }

    public int getSatellites() {
        return satellites;
    }

    public int getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
