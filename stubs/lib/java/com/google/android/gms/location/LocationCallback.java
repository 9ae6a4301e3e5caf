// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: what a caller of the
// stand-in FusedLocationProviderClient overrides to hear fixes and availability changes.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
