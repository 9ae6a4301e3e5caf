// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability: whether the
// provider behind the stand-in FusedLocationProviderClient can deliver fixes.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + mAvailable + "]";
    }
}
