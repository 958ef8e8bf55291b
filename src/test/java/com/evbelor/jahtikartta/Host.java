package com.evbelor.jahtikartta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.vanniktech.rxpermission.RealRxPermission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What a device gives the app and the tests share: a battery state, the started map screen. */
public final class Host {

    private static final List<ActivityController<MapViewActivity>> started = new ArrayList<>();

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
     * Process-wide singletons outlive each test's application: screens that earlier tests left running
     * are ended (so they leave the broadcast bus) and the permission client is made anew.
     */
    public static ActivityController<MapViewActivity> startMap() {
        for (ActivityController<MapViewActivity> old : started) {
            if (!old.get().isDestroyed()) {
                try {
                    old.pause().stop().destroy();
                } catch (RuntimeException e) {
                    // it belonged to an ended test's application
                }
            }
        }
        started.clear();
        try {
            Field instance = RealRxPermission.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        battery();
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class).setup();
        started.add(controller);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
