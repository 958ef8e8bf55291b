// Stand-in for the Google Maps SDK for Android (play-services-maps, not served): not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
