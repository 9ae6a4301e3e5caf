// Stand-in for Google Play services' com.google.android.gms.location.LocationResult: the fixes the stand-in
// FusedLocationProviderClient hands to a LocationCallback, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /** The newest fix. */
    public Location getLastLocation() {
        return mLocations.get(mLocations.size() - 1);
    }
}
