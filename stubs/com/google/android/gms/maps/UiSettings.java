// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps;

/** The map's UI switches. Only scroll gestures change what the stand-in does (dragging pans the camera). */
public final class UiSettings {
    private boolean compass = true, mapToolbar = true, zoomControls, scrollGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }
}
