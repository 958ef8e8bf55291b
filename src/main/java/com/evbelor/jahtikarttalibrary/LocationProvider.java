/*
 * Supplies location fixes and satellite counts to one LocationCallback. start registers a GNSS
 * status callback when the GPS provider is enabled. It then requests fused high-accuracy updates,
 * or LocationManager network and GPS updates when there is no fused client. Fused results pass
 * through isBetterLocation and replace lastLocation only when accepted. LocationManager fixes and
 * requestLastKnown go through onLocationChanged, which accepts every non-null fix. stop
 * unregisters everything and clears the listener, which each callback checks before reporting.
 */
package com.evbelor.jahtikarttalibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

public class LocationProvider implements LocationListener, GpsStatus.Listener
{
    private LocationManager locationManager;
    private static final String logTag = "f";
    private LocationCallback listener;
    private Location lastLocation;
    private long lastGpsTime;
    /**
     * Static, so every instance shares it: wall-clock time minus the latest GPS fix time, in
     * milliseconds, set in onLocationChanged and subtracted from network fix times in
     * isBetterLocation.
     */
    private static long networkTimeOffset;
    private Looper looper;
    private FusedLocationProviderClient fusedClient;
    private GnssStatus.Callback gnssCallback;
    private com.google.android.gms.location.LocationCallback locationCallback;

    public LocationProvider(Context context, LocationCallback listener, Looper looper)
    {
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.looper = looper;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        gnssCallback = new GnssStatus.Callback() {

            @Override
            public void onStarted() { }

            @Override
            public void onStopped() { }

            @Override
            public void onFirstFix(int ttffMillis) { }

            // Counts every satellite in the status as seen and those flagged usedInFix as used,
            // e.g. 12 reported with 7 used gives onSatellites(7, 12).
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                if (LocationProvider.this.listener == null) return;

                super.onSatelliteStatusChanged(status);
                int seen = 0;
                int used = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    seen++;
                    if(status.usedInFix(i)) used++;
                }
                LocationProvider.this.listener.onSatellites(used, seen);
            }
        };
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    private boolean equalStrings(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Passes the provider's cached fix through onLocationChanged, so the listener gets it with
     * isBetter true; a null result is dropped there.
     */
    @SuppressLint("MissingPermission")
    public void requestLastKnown(String provider) {
        onLocationChanged(this.locationManager.getLastKnownLocation(provider));
    }

    /**
     * A fix wins when there is no current best or it is more than two minutes newer, and loses
     * when it is more than two minutes older. Otherwise it wins if at least as accurate, or if
     * newer and from the same provider. Example: 12 m against 8 m accuracy, 10 s newer, both from
     * "gps", is accepted.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
            return true;

        // Changes the passed location's time in place, so callers later see the adjusted time.
        if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
            // Try to correct time diff between network and gps
            location.setTime(location.getTime() - networkTimeOffset);
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000; // 2 minutes
        boolean isSignificantlyOlder = timeDelta < -120000; // 2 minutes
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            TrackerLog.info(logTag, "use new, dt issignificantlynewer: " + timeDelta);
            return true;
        } else if (isSignificantlyOlder) {
            TrackerLog.info(logTag, "use old, dt issignificantlyolder: " + timeDelta);
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The cast truncates toward zero, so a fix less than 1 m less accurate still counts as
        // more accurate, e.g. 5.9 against 5.0 gives 0.
        boolean isMoreAccurate = accuracyDelta <= 0;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalStrings(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            TrackerLog.info(logTag, "use new, da isMoreAccurate: " + accuracyDelta);
            return true;
        } else if(isNewer && isFromSameProvider){
            TrackerLog.info(logTag, "use new from same provider: " + accuracyDelta);
            return true;
        }
        TrackerLog.info(logTag, "use older: " + accuracyDelta);
        return false;
    }

    /**
     * Clearing the listener last makes callbacks that still arrive report nothing.
     */
    public void stop() {
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        this.listener = null;
        this.looper = null;
    }


    @SuppressLint("MissingPermission")
    public void startFused() {
        // Repeated calls do not register a second fused callback.
        if (locationCallback != null) return;

        LocationRequest request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(1000) // 1 seconds
            .setFastestInterval(500); // 0.5 seconds

        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                for (Location loc : result.getLocations()) {
                    // lastLocation changes only on acceptance, but the listener gets every fix
                    // along with the current best and the verdict.
                    boolean better = isBetterLocation(loc, lastLocation);
                    if (better) lastLocation = loc;
                    if (LocationProvider.this.listener != null) {
                        LocationProvider.this.listener.onLocation(loc, lastLocation, better);
                    }
                }
            }
        };
        // Fused results arrive on the main looper, not on the looper passed to the constructor.
        fusedClient.requestLocationUpdates(request, this.locationCallback, Looper.getMainLooper());
    }

    @SuppressLint("MissingPermission")
    public void start() {

        // Drops earlier LocationManager registrations so a restart does not add listeners twice.
        locationManager.removeUpdates(this);

        locationManager.getAllProviders();

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.registerGnssStatusCallback(gnssCallback);
        } else {
            if (listener != null) {
                listener.onError("No GPS provider");
            }
        }
        if (fusedClient != null) {
            startFused();
        } else {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network updates come at most every 5 s and 5 m, GPS updates every 0.5 s and 5 m,
                // both on the constructor's looper.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this, looper);
            }
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 5, this, looper);
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (listener == null) return;

        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        if (gpsStatus == null || gpsStatus.getSatellites() == null) return;

        int seen = 0;
        int used = 0;
        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            seen++;
            if (sat.usedInFix()) used++;
        }
        listener.onSatellites(used, seen);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (location == null) return;

        // Only a GPS fix newer than the last one seen refreshes the offset, e.g. a fix received
        // 3000 ms after its timestamp gives an offset of 3000.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)
            && location.getTime() > lastGpsTime) {
            networkTimeOffset = System.currentTimeMillis() - location.getTime();
            lastGpsTime = location.getTime();
            TrackerLog.info(logTag, "GPS time diff " + networkTimeOffset / 1000);
        }

        // When AppUtils.isEmulator() is true, the fix's timestamp is replaced by the current time.
        if (AppUtils.isEmulator()) {
            location.setTime(new Date().getTime());
        }

        lastLocation = location;

        if (listener != null) {
            // No comparison is made here: each fix is reported as both current and best, with
            // isBetter true.
            listener.onLocation(location, location, true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * onLocation receives each fix, the current best and whether the fix was accepted; onError
     * receives a message; onSatellites receives the used and total counts.
     */
    public interface LocationCallback {

        void onLocation(Location loc, Location last, boolean isBetter);

        void onError(String err);

        void onSatellites(int satUsed, int satTotal);
    }
}
