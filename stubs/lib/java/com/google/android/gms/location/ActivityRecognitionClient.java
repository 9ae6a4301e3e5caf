// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient. Play
// services is not on this machine and nothing here recognises activities: the client accepts and keeps the
// requests, and its Tasks complete at once. Results reach the app the way Play services sends them, as a
// broadcast carrying an ActivityRecognitionResult (see ActivityRecognitionResult.EXTRA_RESULT), which a run
// or test sends itself.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionClient {
    private static final String TAG = "ActRecStandIn";

    private final Context mContext;
    // requested detection interval in ms for each PendingIntent
    private final Map<PendingIntent, Long> mRequests = new HashMap<>();

    ActivityRecognitionClient(Context context) {
        mContext = context;
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (callbackIntent == null) {
            return Task.forException(new IllegalArgumentException("PendingIntent must not be null"));
        }
        Log.d(TAG, String.format("requestActivityUpdates every %d ms for %s", detectionIntervalMillis, mContext.getPackageName()));
        synchronized (mRequests) {
            mRequests.put(callbackIntent, detectionIntervalMillis);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (mRequests) {
            mRequests.remove(callbackIntent);
        }
        return Task.forResult(null);
    }
}
