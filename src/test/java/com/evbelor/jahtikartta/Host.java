package com.evbelor.jahtikartta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jorma.jahtikartta.R;
import com.vanniktech.rxpermission.RealRxPermission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/** What a device gives the app and the tests share: a battery state, the started map screen. */
public final class Host {

    private Host() {
    }

    /** A device always has a sticky battery state; the map screen reads it when it starts. */
    public static void battery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /**
     * Starts the map screen with the real application, as the launcher does, and runs what it posted.
     * The permission client is a process-wide singleton that keeps the first test's application: it is
     * made anew. Tests end the screens they start (the broadcast bus is process-wide too).
     */
    public static ActivityController<MapViewActivity> startMap() {
        try {
            Field instance = RealRxPermission.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        battery();
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class).setup();
        idle();
        return controller;
    }

    /** The map the screen's map view hands to its callbacks. */
    public static GoogleMap map(MapViewActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Waits for the background tasks queued so far, such as the start's database install (AsyncTask runs one at a time). */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
