// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient. Play
// services is not on this machine, so the fused provider hands on to Android's LocationManager: it listens to
// the passive provider, which gets every fix any provider reports, so a location given under Robolectric with
// shadowOf(locationManager).simulateLocation(..) reaches the LocationCallback as a LocationResult on the
// looper the caller named. Tasks complete at once.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocationStandIn";

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers callback (again: a new request for the same callback replaces the old one). The
     * interval is only a wish, as in Play services, so no fix is held back for it; the smallest
     * displacement is kept. A null looper means the main looper.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Log.d(TAG, String.format("requestLocationUpdates displacement %.0f", request.getSmallestDisplacement()));
        synchronized (mListeners) {
            removeListener(callback);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onProviderEnabled(String provider) {
                    callback.onLocationAvailability(new LocationAvailability(true));
                }

                @Override
                public void onProviderDisabled(String provider) {
                    callback.onLocationAvailability(new LocationAvailability(false));
                }
            };
            try {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0,
                        request.getSmallestDisplacement(), listener,
                        looper != null ? looper : Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "requestLocationUpdates failed", e);
                return Task.forException(e);
            }
            mListeners.put(callback, listener);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (mListeners) {
            removeListener(callback);
        }
        return Task.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
