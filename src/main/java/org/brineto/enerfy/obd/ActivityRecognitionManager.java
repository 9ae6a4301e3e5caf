/*
 * Keeps one shared instance that starts and stops Play services activity polling, holds the latest
 * detected activity and an in-vehicle flag, and announces changes as app-local broadcasts. Polling
 * results reach ActivityRecognitionReceiver through activityIntent, and that receiver feeds them
 * back through setCurrentActivity, setInVehicle and resetNotInVehicleDelay. Every delay and retry
 * is a Runnable posted on the Handler given at first creation, so it runs on that handler's thread
 * and can be cancelled with removeCallbacks. Entering a vehicle is committed at once, while
 * leaving is held for inVehicleDelay before it is committed and broadcast.
 */
package org.brineto.enerfy.obd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class ActivityRecognitionManager {
    /**
     * Action for this class's own change events; the string differs from
     * ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE, so these events fail that receiver's
     * action check.
     */
    public final static String ACTIVITY_EVENT_CHANGE = "eu.brineto.intent.ACTIVITY_EVENT_CHANGE_X";

    private static final String TAG = "ActRecMgr";
    public boolean mStarted;
    private Context ctx;
    private Context mContext;
    private Handler mMsgHandler;
    private OBDLogService mLogService;
    private DetectedActivity tempActivity;
    private DetectedActivity currentActivity;
    private static ActivityRecognitionManager _instance;
    private int inVehicle = 1; // 0 = yes, 1 = no
    private long detectionInterval = 1000;
    private ActivityRecognitionClient mClient;
    private PendingIntent activityIntent;
    /**
     * Value committed when delayNotInVehicleRunnable runs; setInVehicle only ever sets it to 1.
     */
    private int mTempInVehicle;
    private boolean mInVehicleDelayActive = false;
    /**
     * Exit hold time in milliseconds: an exit is committed only if nothing cancels it for 30 s.
     */
    private final long inVehicleDelay = 30000;
    /**
     * When true, WALKING counts as IN_VEHICLE both here and in the receiver.
     */
    private boolean mFakeInVehicle = false;

    /**
     * The arguments are used only on the first call; later calls return the existing instance with
     * its original handler and context.
     */
    public static ActivityRecognitionManager getInstance(Handler mMsgHandler, Context mContext) {
        if (_instance == null)
            _instance = new ActivityRecognitionManager(mMsgHandler, mContext);

        return _instance;
    }

    public boolean getFakeInVehicle() { return mFakeInVehicle; }
    public void setFakeInVehicle(boolean fakeInVehicle) { mFakeInVehicle = fakeInVehicle; }


    private ActivityRecognitionManager(Handler messageHandler, Context context) {

        ctx = context;
        this.mMsgHandler = messageHandler;
        this.mContext = context;
        mClient = ActivityRecognition.getClient(context);
        mLogService = OBDLogService.getSingleton(mContext);

        // Explicit target plus the action that the receiver's onReceive checks, so results pass
        // its action test.
        Intent intent = new Intent(context, ActivityRecognitionReceiver.class);
        intent.setAction(ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE);

        // The same PendingIntent object is passed to both requestActivityUpdates and
        // removeActivityUpdates, so removal matches the registration. Mutable, as Play services
        // fills each result into it.
        activityIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }


    /**
     * Requests updates; on failure, while mStarted is still true, it reposts itself every 10 s
     * until a request succeeds or activityPollingEnd removes the queued retry.
     */
    private Runnable mStartActivity = new Runnable() {
        @Override
        public void run() {
            // Starts recognition of activities.
            Task<Void> task = mClient.requestActivityUpdates(
                    detectionInterval,
                    activityIntent);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    mLogService.logFile("Activitypolling started!", true);
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    mLogService.logFile("Activitypolling failed to start!", true);
                    if (mStarted) {
                        mMsgHandler.postDelayed(mStartActivity, 10000);
                    }
                }
            });
        }
    };


    /**
     * The mStarted guard stops repeated calls from registering twice; the first request runs at
     * once on the caller's thread.
     */
    public void activityPollingStart() {
        if (mStarted)
            return;
        mStarted = true;
        mStartActivity.run();
    }


    public void activityPollingEnd() {
        if (!mStarted)
            return;

        mStarted = false;
        // A retry already queued would run even after mStarted is false, because run() does not
        // check it, so it is removed before unregistering.
        mMsgHandler.removeCallbacks(mStartActivity);
        // Disables activity recognition updates.
        mClient.removeActivityUpdates(activityIntent);
        mLogService.logFile("Activitypolling stopped!", true);
    }


    /**
     * Takes 0 for in vehicle and 1 for not. From 1, a 0 is set and broadcast at once. From 0, a 1
     * schedules the commit 30 s later and sets the hold flag. A value equal to inVehicle does
     * nothing, and a 0 arriving while an exit is pending matches neither branch because inVehicle
     * is still 0, so only resetNotInVehicleDelay cancels that exit.
     */
    public void setInVehicle(int newVal) {
        mLogService.logFile(String.format("setInVehicle %d, %d", inVehicle, newVal), true);

        if (inVehicle == 1 && newVal == 0) {
            mLogService.logFile("newActivity - inVehicle", true);
            inVehicle = newVal;
            mMsgHandler.removeCallbacks(delayNotInVehicleRunnable);
            broadcastInVehicleChange(inVehicle);
        } else if (inVehicle == 0 && newVal == 1 && !mInVehicleDelayActive) {
            mLogService.logFile("newActivity - outVehicle", true);
            mTempInVehicle = newVal;
            mInVehicleDelayActive = true; // further exit events are ignored until the delay has run out
            mMsgHandler.removeCallbacks(delayNotInVehicleRunnable);
            mMsgHandler.postDelayed(delayNotInVehicleRunnable, inVehicleDelay);
        }

    }

    /**
     * Commits the held exit, clears the hold flag so a later exit can be scheduled again, and
     * broadcasts inVehicle=false.
     */
    private Runnable delayNotInVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            mLogService.logFile("newActivity - outVehicle commit", true);
            inVehicle = mTempInVehicle;
            mInVehicleDelayActive = false;

            broadcastInVehicleChange(inVehicle);
        }
    };


    /**
     * Cancels a pending exit without touching inVehicle; the next exit reading starts a fresh 30 s
     * hold.
     */
    public void resetNotInVehicleDelay() {
        mMsgHandler.removeCallbacks(delayNotInVehicleRunnable);
        mInVehicleDelayActive = false;
    }


    /**
     * Each call cancels the previous pending commit, so when calls come less than delay ms apart
     * only the last activity becomes current, delay ms after that call.
     */
    public void setCurrentActivity(DetectedActivity activity, long delay) {
        mMsgHandler.removeCallbacks(activityRunnable);
        tempActivity = activity;
        mMsgHandler.postDelayed(activityRunnable, delay);
    }

    private final Runnable activityRunnable = new Runnable() {
        @Override
        public void run() {
            currentActivity = tempActivity;
            broadcastActivity(false);
        }
    };

    public DetectedActivity getCurrentActivity() { return currentActivity; }

    /**
     * Maps currentActivity to 0 still, 1 walking, 2 running, 3 vehicle, and 4 for any other type
     * or when none is set yet. With mFakeInVehicle on, WALKING fails the walking check and yields
     * 3.
     */
    public int getCurrentActivityGeneralized() {
        if (currentActivity == null)
            return 4;

        int act = currentActivity.getType();
        if (act == DetectedActivity.STILL)
            return 0;
        if (act == DetectedActivity.WALKING && !mFakeInVehicle)
            return 1;
        if (act == DetectedActivity.RUNNING)
            return 2;
        if (act == DetectedActivity.IN_VEHICLE || (act == DetectedActivity.WALKING && mFakeInVehicle))
            return 3;

        return 4;
    }

    public boolean isInVehicle() { return inVehicle == 0; }

    /**
     * Carries no extras, so the new activity is only available through getCurrentActivity.
     */
    private void broadcastActivity(boolean entered) {
        String intentReceiverPackage = mContext.getPackageName();
        Intent intent = new Intent(ACTIVITY_EVENT_CHANGE);
        intent.setPackage(intentReceiverPackage);

        mContext.sendBroadcast(intent);
    }


    /**
     * Val 0 becomes the extra inVehicle=true; inVehicleChange=true sets this event apart from
     * broadcastActivity's bare one.
     */
    private void broadcastInVehicleChange(int val) {
        String intentReceiverPackage = mContext.getPackageName();
        Intent intent = new Intent(ACTIVITY_EVENT_CHANGE);
        intent.setPackage(intentReceiverPackage);
        intent.putExtra("inVehicleChange", true);
        intent.putExtra("inVehicle", val == 0);

        mContext.sendBroadcast(intent);
    }
}
