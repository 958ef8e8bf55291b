/*
 * Foreground service that runs a LocationProvider on its own handler thread and republishes its
 * results as local broadcasts. start and stop send "message" 1 or 2 to onStartCommand. The first
 * message 1 creates the thread, looper, provider and handler, and any message 1 with a positive
 * onTime can move the stop time later. locationTask runs five seconds after setup and then every
 * minute; it pulls the last known GPS fix and stops the service once the stop time has passed.
 */
package com.evbelor.jahtikarttalibrary;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationService extends Service implements LocationProvider.LocationCallback {
    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Created together on the first start and cleared together in doStop; a null handlerThread
     * marks the not-running state.
     */
    LocationProvider locationSource;
    Handler handler;
    Looper looper;
    HandlerThread handlerThread;
    private static boolean debug = false;

    /**
     * Most recent accepted fix, replaced only when the provider reports isBetter.
     */
    Location lastLocation;

    /**
     * Wall-clock milliseconds at which the timed run ends; 0 means no timed end.
     */
    private long stopTime;

    /**
     * Each field is checked and then nulled, so a second call, from shutdown and then onDestroy,
     * finds nothing left to tear down.
     */
    private void doStop() {
        if (debug) TrackerLog.debug(TAG, "in doStop in LocationService class");
        if (handler != null) handler.removeCallbacks(locationTask);
        handler = null;
        if (locationSource != null) locationSource.stop();
        locationSource = null;
        if (looper != null) looper.quit();
        looper = null;
        if (handlerThread != null) handlerThread.interrupt();
        handlerThread = null;
    }

    /**
     * onTime is in seconds. Starting with startForegroundService requires the service to call
     * startForeground soon after, which onCreate does.
     */
    public static void start(Context context, int onTime) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("message", 1);
        intent.putExtra("onTime", onTime);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        if (debug) TrackerLog.verbose(TAG, "stop");
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("message", 2);
        context.startService(intent);
    }

    private void shutdown() {
        doStop();
        // Removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onLocation(Location loc, Location last, boolean isBetter) {
        // Rejected fixes still go out, under a separate action, so receivers can tell them apart.
        if (!isBetter) {
            broadcastBadParcel(loc);
            return;
        }
        lastLocation = loc;
        broadcastParcel(loc);
    }

    @Override
    public void onError(String msg) {
        Intent intent = new Intent("LOCATION_SERVICE_GPS_ERROR");
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onSatellites(int used, int seen) {
        Intent intent = new Intent("LOCATION_SERVICE_GPS_STATUS");
        intent.putExtra("satUsed", used);
        intent.putExtra("satTotal", seen);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*******************************************************
     data broadcast
     *******************************************************/

    void broadcastBadParcel(Location loc) {
        Intent intent = new Intent("LOCATION_SERVICE_BAD_PARCEL");
        intent.putExtra("location", loc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastParcel(Location loc) {
        Intent intent = new Intent("LOCATION_SERVICE_PARCEL");
        intent.putExtra("location", loc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /******************************************************
     handle location updates
     ****************************************************/


    private Runnable locationTask = new Runnable() {
        @Override
        public void run() {
            // run this in 1 minute intervals

            if (locationSource == null) return;

            try {
                // The fix goes through LocationProvider.onLocationChanged, which reports it as
                // better, so it reaches broadcastParcel. A missing permission becomes a GPS error
                // broadcast.
                locationSource.requestLastKnown(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                onError(e.getLocalizedMessage());
            }
            long now = System.currentTimeMillis();
            long diffS = (stopTime - now) / 1000L;
            if (debug) TrackerLog.info(TAG, "On time end after " + diffS);
            // Example: onTime 600 sent at time T gives stopTime T+600000; the first run after that
            // resets stopTime, sends one more fix and stops the service.
            if (stopTime > 0 && now > stopTime) {
                stopTime = 0;
                try {
                    locationSource.requestLastKnown(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    onError(e.getLocalizedMessage());
                }
                LocationService.this.stopSelf();
            }
            // Reschedules itself while the handler exists; doStop nulls the handler and removes
            // pending runs.
            if (handler != null && locationTask != null) handler.postDelayed(locationTask, 60 * 1000);
        }
    };

    /*******************************
     boiler
     ******************************/

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        TrackerLog.info(TAG, "onCreate");

        Notification notification = AppUtils.buildLocationNotification(this);

        ServiceCompat.startForeground(this, 1122867, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        if (debug) TrackerLog.verbose(TAG, "onStartCommand");

        int msg = intent.getIntExtra("message", -1);
        if (msg == 1) {
            long onTime = intent.getIntExtra("onTime", 0);
            if (debug) TrackerLog.verbose(TAG, "onTime " + onTime);
            if (onTime > 0) {
                long til = System.currentTimeMillis() + onTime * 1000L;
                // Keeps the later deadline, so a shorter onTime never ends an active run early,
                // e.g. 600 s followed by 300 s keeps the 600 s deadline.
                if (til > stopTime) stopTime = til;
            }
        } else if (msg == 2) {
            shutdown();
            return Service.START_NOT_STICKY;
        } else {
            TrackerLog.warn(TAG, "onStartService received unknown msg " + msg);
            return Service.START_REDELIVER_INTENT;
        }

        if (handlerThread == null) {
            if (debug) TrackerLog.debug(TAG, "creating handlerthread and looper");
            handlerThread = new HandlerThread("MyHandlerThread");
            handlerThread.start();

            looper = handlerThread.getLooper();
            // location providers deliver updates on the handler thread's looper
            locationSource = new LocationProvider(this, this, looper);

            try {
                locationSource.start();
            } catch (SecurityException e) {
                onError(e.getLocalizedMessage());
            }

            handler = new Handler(looper);
            // First poll after 5 s; after that locationTask reschedules itself every 60 s.
            handler.postDelayed(locationTask, 5 * 1000);
        }

        return Service.START_REDELIVER_INTENT;
    }
}
