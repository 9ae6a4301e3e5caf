package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Job 21: a car connecting while the service is down starts it and reminds the user 10 s later. */
@RunWith(RobolectricTestRunner.class)
public class AppNotStartedTest {
    private Context mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        final long base = System.currentTimeMillis();
        // WorkManager's delays follow Robolectric's clock
        WorkManager.initialize(mApp, new Configuration.Builder()
                .setClock(() -> base + SystemClock.elapsedRealtime()).build());
    }

    @After
    public void tearDown() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Sends the ACL broadcast and lets 10 s and more pass until the reminder work has run. */
    private Notification connectCarAndWait() throws Exception {
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OBDService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        for (int i = 0; i < 200; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(AppNotStartedWorker.WORK_NAME).get();
            if (!infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED)
                break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(AppNotStartedWorker.WORK_NAME).get().get(0).getState());
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void serviceStillDownGivesReminder() throws Exception {
        Notification n = connectCarAndWait();
        assertEquals("App is not started!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel2", n.getChannelId());
    }

    @Test
    public void serviceUpInTimeGivesNoReminder() throws Exception {
        // the service the app asks for binds as Android would bind it
        OBDService service = Robolectric.buildService(OBDService.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, OBDService.class), service.onBind(null));
        assertNull(connectCarAndWait());
    }
}
