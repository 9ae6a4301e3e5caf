// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult: the detected
// activities of one reading. A sender (a run or test playing Play services) puts it in the broadcast intent
// with intent.putExtra(ActivityRecognitionResult.EXTRA_RESULT, result); extractResult reads it.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {
    /** The intent extra (a Parcelable ActivityRecognitionResult) a result travels under. */
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> mProbableActivities;
    private final long mTime;
    private final long mElapsedRealtimeMillis;

    /**
     * @param probableActivities the activities, most probable first
     * @param time wall time of the reading (ms since the epoch)
     * @param elapsedRealtimeMillis the reading's time since boot (ms)
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        mProbableActivities = new ArrayList<>(probableActivities);
        mTime = time;
        mElapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    /** The result the intent carries, or null when it carries none. */
    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        Object result = intent.getParcelableExtra(EXTRA_RESULT);
        return result instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) result : null;
    }

    /** The activity with the highest confidence; the earlier one on a tie. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = mProbableActivities.get(0);
        for (DetectedActivity activity : mProbableActivities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mProbableActivities);
        dest.writeLong(mTime);
        dest.writeLong(mElapsedRealtimeMillis);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            List<DetectedActivity> activities = in.createTypedArrayList(DetectedActivity.CREATOR);
            return new ActivityRecognitionResult(activities, in.readLong(), in.readLong());
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
