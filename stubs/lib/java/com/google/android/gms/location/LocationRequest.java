// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: what a caller of the
// stand-in FusedLocationProviderClient asks for. Interval and priority are only wishes, as in Play
// services: the stand-in hands on every fix, so only the smallest displacement is kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private float mSmallestDisplacement = 0;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    /** Meters a new fix must lie from the last one delivered. */
    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
