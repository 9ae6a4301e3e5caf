/*
 * Checks what a car stored in MyBTDevices does when its ACL-connected broadcast arrives: the app's
 * receiver asks for OBDService and schedules the unique AppNotStartedWorker work. That work ends
 * in a reminder only if the service has not come up. setUp initializes WorkManager with a clock
 * tied to Robolectric's elapsedRealtime, so the delayed work becomes due as the test advances the
 * main looper. tearDown clears WorkManager's static instances, because initialize refuses to run
 * when an instance already exists, which would fail the next test's setUp.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.brineto.enerfy.obd.MyBTDevices;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** A known car connecting while the service is down starts it and reminds the user 10 s later. */
@RunWith(RobolectricTestRunner.class)
public class AppNotStartedTest {
    /**
     * The same MAC identifies the stored device and the remote device in the broadcast, which is
     * how the receiver recognises the car.
     */
    private static final String CAR = "00:11:22:33:44:55";
    @Rule public AppRun run = new AppRun();
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mApp = run.app;
        // the web layer stores the user's car: a device without "peripheral"
        MyBTDevices.getInstance(mApp).addWithObject(new JSONObject().put("macAddress", CAR).put("deviceName", "My car"));
        // The clock starts at the wall time of set-up plus Robolectric's uptime, so it moves only
        // when the test idles the looper forward.
        final long base = System.currentTimeMillis();
        // WorkManager's delays follow Robolectric's clock
        WorkManager.initialize(mApp, new Configuration.Builder()
                .setClock(() -> base + SystemClock.elapsedRealtime()).build());
    }

    @After
    public void tearDown() throws Exception {
        // Both static fields are cleared by reflection because WorkManager has no public reset.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Android's broadcast of the car's Bluetooth link. */
    private void connectCar() {
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR);
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // Idling runs the app's broadcast receiver before the test asserts on what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 10 s and more pass until the reminder work has run. */
    private Notification waitForReminder() throws Exception {
        // 200 rounds of 500 ms give up to 100 s of looper time, far past the 10 s delay. The 20 ms
        // real sleep lets WorkManager's background threads run what became due.
        for (int i = 0; i < 200; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(AppNotStartedWorker.WORK_NAME).get();
            if (!infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED)
                break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Both tests require the work to succeed; only what it posts differs.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(AppNotStartedWorker.WORK_NAME).get().get(0).getState());
        // The test that expects no reminder relies on this returning null when no notification
        // with id 0 was posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void serviceStillDownGivesReminder() throws Exception {
        connectCar();
        // The shadow only records the start request; the service is not created until run.start.
        assertEquals(OBDService.class.getName(), shadowOf(run.app).getNextStartedService().getComponent().getClassName());
        Notification n = waitForReminder();
        assertEquals("App is not started!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel2", n.getChannelId());
        // a tap opens the launcher
        assertEquals(WebViewActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceUpInTimeStartsCarDriveAndGivesNoReminder() throws Exception {
        connectCar();
        // Android creates, starts and binds the service the receiver asked for
        OBDService service = run.start();
        assertTrue(service.isDriveActive());
        assertEquals(OBDService.DeviceMode.BTDeviceNonObd, service.getDeviceMode());
        // The worker still runs to SUCCEEDED here but posts nothing, because the service came up
        // within the 10 s.
        assertNull(waitForReminder());
    }
}
