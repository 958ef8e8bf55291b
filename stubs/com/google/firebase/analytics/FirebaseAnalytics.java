// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served on Maven Central).
// It only logs what the app reports.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id: " + id);
    }

    /**
     * Firebase Analytics queues events for upload, but this stub only writes them to Logcat.
     */
    public void logEvent(String name, Bundle params) {
        if (enabled) {
            Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
        }
    }
}
