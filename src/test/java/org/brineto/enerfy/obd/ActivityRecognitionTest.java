/*
 * Drives ActivityRecognitionManager the way Play services does: readings go into the manager's own
 * PendingIntent, and the test inspects the in-vehicle state and the change broadcasts. Reflection
 * resets the singleton before and after each test and reaches its private intent and client.
 * Delayed work runs only when the main looper is idled or advanced, so waitSeconds stands in for
 * real time. The cases cover entering, delayed exit, a cancelled exit and dropped start retries.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Readings reach ActivityRecognitionReceiver as broadcasts, the receiver registered in the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ActivityRecognitionTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Resetting first means the manager created by this test's first manager() call picks up
        // this test's application.
        resetManager();
    }

    @After
    public void tearDown() throws Exception {
        resetManager();
    }

    // the manager is a process-wide singleton; each test starts with a fresh one
    private static void resetManager() throws Exception {
        // Both arguments are null because the field is static, so no target object is needed.
        field("_instance").set(null, null);
    }

    private ActivityRecognitionManager manager() {
        // Every call goes through getInstance, so within one test all helpers see the same manager
        // after the first call creates it.
        return ActivityRecognitionManager.getInstance(new Handler(Looper.getMainLooper()), mApp);
    }

    private static Field field(String name) throws Exception {
        Field field = ActivityRecognitionManager.class.getDeclaredField(name);
        // The fields are private, so access must be forced before get or set.
        field.setAccessible(true);
        return field;
    }

    /** Sends one reading (pairs of activity type and confidence) as Play services does: filled into the manager's intent. */
    private void sendReading(int... typesAndConfidences) throws Exception {
        List<DetectedActivity> activities = new ArrayList<>();
        // Values are read in pairs, so an odd count would throw on the missing confidence.
        for (int i = 0; i < typesAndConfidences.length; i += 2)
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(activities, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        ((PendingIntent) field("activityIntent").get(manager())).send(mApp, 0, result);
        // Sending only queues the broadcast; idling lets the receiver and the manager's update run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitSeconds(int seconds) {
        // Advancing the looper's clock runs any delayed tasks that fall due inside the window,
        // such as a pending exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean inVehicle() {
        return manager().isInVehicle();
    }

    /** The inVehicle values of the in-vehicle changes the manager broadcast so far. */
    private List<Boolean> inVehicleChanges() {
        List<Boolean> changes = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (ActivityRecognitionManager.ACTIVITY_EVENT_CHANGE.equals(intent.getAction())
                    && intent.getBooleanExtra("inVehicleChange", false))
                changes.add(intent.getBooleanExtra("inVehicle", false));
        }
        return changes;
    }

    @Test
    public void confidentVehicleReadingEntersAtOnce() throws Exception {
        // With vehicle at 40 the state stays out; the 60 reading below enters with no delay, and
        // exactly one change is broadcast.
        sendReading(DetectedActivity.IN_VEHICLE, 40, DetectedActivity.STILL, 60);
        assertFalse(inVehicle());

        sendReading(DetectedActivity.IN_VEHICLE, 60, DetectedActivity.STILL, 40);
        assertTrue(inVehicle());
        assertEquals(List.of(true), inVehicleChanges());
    }

    @Test
    public void lowVehicleReadingExitsAfterThirtySeconds() throws Exception {
        sendReading(DetectedActivity.IN_VEHICLE, 90);
        sendReading(DetectedActivity.WALKING, 95, DetectedActivity.IN_VEHICLE, 5);

        // The exit is timed from the low reading: at 29 s it has not fired, and one more second
        // makes 30 and ends the vehicle state.
        waitSeconds(29);
        assertTrue(inVehicle());
        waitSeconds(1);
        assertFalse(inVehicle());
        assertEquals(List.of(true, false), inVehicleChanges());
    }

    @Test
    public void ambiguousReadingCancelsPendingExit() throws Exception {
        sendReading(DetectedActivity.IN_VEHICLE, 90);
        sendReading(DetectedActivity.WALKING, 95, DetectedActivity.IN_VEHICLE, 5);
        waitSeconds(10);
        // still and vehicle both at 10 or more: no update, the pending exit is dropped
        sendReading(DetectedActivity.STILL, 50, DetectedActivity.IN_VEHICLE, 40);

        // Waiting well past 30 s shows the pending exit is gone, not just postponed, since the
        // only change ever broadcast is the entry.
        waitSeconds(60);
        assertTrue(inVehicle());
        assertEquals(List.of(true), inVehicleChanges());
    }

    @Test
    public void stoppedPollingDropsTheRetryOfARefusedStart() throws Exception {
        ActivityRecognitionManager manager = manager();
        List<Long> requests = new ArrayList<>();
        // Swapping in a client that records each interval and always fails makes every start
        // attempt visible and forces the retry path.
        field("mClient").set(manager, new ActivityRecognitionClient() {
            @Override
            public Task<Void> requestActivityUpdates(long interval, PendingIntent intent) {
                requests.add(interval);
                return Task.forException(new IllegalStateException("refused"));
            }
        });
        manager.activityPollingStart();
        manager.activityPollingEnd();
        // Still 1 request after 10 s means ending polling dropped the retry queued by the refused
        // start.
        waitSeconds(10);
        assertEquals(1, requests.size());
        manager.activityPollingStart();
        waitSeconds(10);
        // The second start adds its own attempt and one retry within 10 s, taking the count from 1
        // to 3.
        assertEquals(3, requests.size());
    }
}
