// Stand-in for Google Play services' com.google.android.gms.location.ActivityTransition: only the
// transition kinds the app names.
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private ActivityTransition() {
    }
}
