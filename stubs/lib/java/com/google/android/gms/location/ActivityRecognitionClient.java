// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient. Play
// services is not on this machine and nothing here recognises activities: the client accepts the requests,
// and its Tasks complete at once. Results reach the app the way Play services sends them, as a broadcast
// carrying an ActivityRecognitionResult (see ActivityRecognitionResult.EXTRA_RESULT), which a run or test
// sends itself.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {
    private static final String TAG = "ActRecStandIn";

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        Log.d(TAG, String.format("requestActivityUpdates every %d ms", detectionIntervalMillis));
        return Task.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return Task.forResult(null);
    }
}
