// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (fused location
// provider entry point). Play services is not on this machine; the stand-in's fused provider hands on to
// Android's LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
