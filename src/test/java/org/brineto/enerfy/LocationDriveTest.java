/*
 * Starts the service through AppRun and feeds it GPS fixes through the shadow LocationManager and
 * activity results through broadcasts. It advances the main looper one second at a time so the
 * service's per-second sampling runs, then reads results from broadcasts and getBTStatusUpdate.
 * The @Before clears ActivityRecognitionManager's singleton so it is rebuilt for each test's
 * application. drive moves latitude by about the distance the given speed covers in one second, so
 * distance and reported speed agree.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;

import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.ActivityRecognitionReceiver;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Phone-only drives, GPS break rules, activity changes and debug helpers: locations and activity results reach the
 * running service. */
@RunWith(RobolectricTestRunner.class)
public class LocationDriveTest {
    @Rule public AppRun run = new AppRun();
    private double mLat = 59.33;

    @Before
    public void freshActivityManager() {
        // a process-wide singleton: a new one for this test's app
        ReflectionHelpers.setStaticField(ActivityRecognitionManager.class, "_instance", null);
    }

    private LocationManager locationManager() {
        return (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * setDevice(-1) gives DeviceMode.NonObd, as the first test checks.
     */
    private OBDService startPhoneOnlyDrive() {
        OBDService service = run.start();
        service.setDevice(-1);
        service.startObd(OBDService.StartObdMode.Default);
        run.idle();
        return service;
    }

    /** Time passes: the service's 1 s tasks run on its worker looper. */
    private void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run.idle();
    }

    private void second() {
        pass(1000);
    }

    /** A GPS fix at this speed (m/s), then one second. */
    private void drive(float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // About 111000 m per degree of latitude: at 25 m/s each fix lies about 25 m north of the
        // last.
        mLat += speed / 111000.0;
        fix.setLatitude(mLat);
        fix.setLongitude(18.06);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        // Idling right after the fix lets it arrive before the next second's sample is taken.
        run.idle();
        second();
    }

    private Intent last(String action) {
        List<Intent> sent = run.broadcasts(action);
        return sent.get(sent.size() - 1);
    }

    /**
     * SecondsLeft of each SameSpot break broadcast, oldest first.
     */
    private List<Integer> sameSpotSecondsLeft() {
        List<Integer> left = new ArrayList<>();
        for (Intent intent : run.broadcasts(OBDService.OBD_BREAK_INTENT))
            if (intent.getIntExtra("BreakRule", 0) == OBDService.BreakRuleType.SameSpot.getNumVal())
                left.add(intent.getIntExtra("SecondsLeft", -1));
        return left;
    }

    @Test
    public void phoneOnlyDriveBecomesValidPast200mAndStopsAfterTheNonObdTimeout() throws Exception {
        OBDService service = run.start();
        service.setDriveDataInterval(1800);     // no chunk before the timeout
        service.setDevice(-1);
        service.startObd(OBDService.StartObdMode.Default);
        run.idle();
        // The timeout is measured from this point, on Robolectric's clock.
        long start = SystemClock.elapsedRealtime();
        assertEquals(OBDService.DeviceMode.NonObd, service.getDeviceMode());
        assertTrue(service.isDriveActive());

        for (int i = 0; i < 8; i++)
            drive(25);
        // Eight fixes 25 m apart span seven steps, about 175 m, under 200 m. Two more make about
        // 225 m, which makes the drive valid.
        assertFalse(service.getBTStatusUpdate().getBoolean("validDrive"));
        Intent sample = last(OBDService.OBD_SAMPLE_INTENT);
        // 25 m/s is 90 km/h, so the sample reports GPS speed in km/h.
        assertEquals(90, sample.getIntExtra("GpsSpeed", 0));
        assertEquals(mLat, sample.getDoubleExtra("GpsLatitude", 0), 1e-9);
        drive(25);
        drive(25);
        assertTrue(service.getBTStatusUpdate().getBoolean("validDrive"));

        int timeout = run.app.getResources().getInteger(R.integer.non_obd_timeout);
        // Advances to one second short of the timeout; the three seconds after it must stop the
        // drive.
        while (SystemClock.elapsedRealtime() - start < (timeout - 1) * 1000L)
            second();
        assertTrue(service.isDriveActive());
        for (int i = 0; i < 3; i++)
            second();
        assertFalse(service.isDriveActive());
        assertFalse(last(OBDService.OBD_START_CHANGE_INTENT).getBooleanExtra("started", true));
    }

    @Test
    public void under200mOver300SamplesGivesTheSameSpotCountdown() {
        startPhoneOnlyDrive();
        // Ten fixes at 25 m/s first, about 225 m, so the drive is already valid when the creeping
        // starts.
        for (int i = 0; i < 10; i++)
            drive(25);
        // creeping about 150 m over 300 samples; the first samples are still in the window
        for (int i = 0; i < 295; i++)
            drive(i % 2);
        assertEquals(Collections.emptyList(), sameSpotSecondsLeft());

        // 15 more samples, 320 in all, leave only creeping samples in the last 300. The countdown
        // then starts at 300 and falls by one each second.
        for (int i = 0; i < 15; i++)
            drive(i % 2);
        List<Integer> left = sameSpotSecondsLeft();
        assertEquals(Integer.valueOf(300), left.get(0));
        assertEquals(Integer.valueOf(299), left.get(1));
    }

    @Test
    public void inVehicleResultReachesTheServiceStatus() {
        run.start();
        // A fresh start reports not being in a vehicle.
        assertFalse(last(OBDService.BT_STATUS_UPDATE).getBooleanExtra("inVehicle", true));
        // setPackage makes the broadcast reach the app's receivers for ACTIVITY_EVENT_CHANGE.
        Intent result = new Intent(ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE).setPackage(run.app.getPackageName());
        result.putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        run.app.sendBroadcast(result);
        run.idle();

        Intent status = last(OBDService.BT_STATUS_UPDATE);
        assertTrue(status.getBooleanExtra("inVehicle", false));
        assertTrue(status.hasExtra("currentActivity"));
    }

    @Test
    public void debugNotificationsArePosted() {
        ActivityRecognitionReceiver receiver = new ActivityRecognitionReceiver();
        NotificationManager notes = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both calls post with id 0, so the second notification replaces the first, and each is
        // read right after it is posted.
        receiver.notifyActivity(run.app, 80, DetectedActivity.IN_VEHICLE);
        Notification note = shadowOf(notes).getNotification(0);
        assertEquals("DETECTED - In vehicle, confidence 80", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        receiver.notifyTest(run.app, ActivityTransition.ACTIVITY_TRANSITION_ENTER, DetectedActivity.IN_VEHICLE);
        note = shadowOf(notes).getNotification(0);
        assertEquals("Entered vehicle", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void fakeLocationProviderStepsUntilStopped() {
        OBDService service = startPhoneOnlyDrive();
        // Starts the provider half a second out of step, so its fixes fall between the service's
        // samples.
        pass(500);      // its fixes come between the service's samples
        // Robolectric 4.18.1 does not serve test providers (setTestProviderLocation reaches a no-op
        // service), so this manager hands the provider's fixes on as simulated locations.
        final LocationManager real = locationManager();
        // Shares the real manager's service but reroutes setTestProviderLocation to
        // simulateLocation, so the provider's fixes reach the service.
        LocationManager manager = new LocationManager(run.app, (ILocationManager) ReflectionHelpers.getField(real, "mService")) {
            @Override
            public void setTestProviderLocation(String provider, Location location) {
                shadowOf(real).simulateLocation(location);
            }
        };
        // Created through service.new, so the provider belongs to this running service.
        OBDService.FakeLocationProvider fake = service.new FakeLocationProvider(manager);
        for (int i = 0; i < 4; i++)
            pass(500);
        fake.stop();
        for (int i = 0; i < 4; i++)
            pass(500);
        List<String> fixes = new ArrayList<>();
        for (Intent sample : run.broadcasts(OBDService.OBD_SAMPLE_INTENT))
            if (sample.hasExtra("GpsLatitude"))
                fixes.add(String.format(Locale.ROOT, "%.6f %.6f", sample.getDoubleExtra("GpsLatitude", 0), sample.getDoubleExtra("GpsLongitude", 0)));
        // Three fixes came in the 2 s before stop: the first step changes longitude by 0.00002
        // degrees, the next changes latitude by the same amount.
        assertEquals(List.of("53.345225 83.687697", "53.345225 83.687717", "53.345245 83.687717"), fixes);
        // After stop no fix arrives, so the newest sample has no GPS position.
        assertFalse(last(OBDService.OBD_SAMPLE_INTENT).hasExtra("GpsLatitude"));
    }
}
