// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: what a caller of the
// stand-in FusedLocationProviderClient asks for (interval, smallest displacement, priority).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000;
    private float mSmallestDisplacement = 0;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The wished time between updates in ms; as in Play services it is no lower bound. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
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
        mPriority = priority;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }
}
