// Stand-in for Google Places (com.google.android.libraries.places:places, not served here; its server
// cannot be had). It is a stand-in written from its callers: the client finds no predictions.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null)
            throw new IllegalStateException("Places must be initialized first");
        return new PlacesClient();
    }
}
