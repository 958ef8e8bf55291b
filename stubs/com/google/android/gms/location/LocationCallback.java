// Stand-in for Google Play services' LocationCallback (play-services-location needs Google Play services on
// the device): receives the results of FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
