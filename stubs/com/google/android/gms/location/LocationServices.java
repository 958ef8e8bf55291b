// Stand-in for Google Play services' fused location API (com.google.android.gms:play-services-location).
// The real client needs Google Play services on the device, which the host lacks; see FusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
