// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition (activity
// recognition entry point). Play services is not on this machine; see ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
