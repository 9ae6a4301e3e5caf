/*
 * Stores a car in MyBTDevices, starts the service and sends ACL broadcasts for that MAC through
 * the app, so BTDeviceReceiver and OBDService react as on a phone. Each test begins with the car
 * connected and a BTDeviceNonObd drive running. Tests then advance the main looper with pass to
 * reach the disconnect timeout, or feed GPS fixes first so that the drive is valid before the link
 * drops.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.brineto.enerfy.obd.BTDeviceReceiver;
import org.brineto.enerfy.obd.MyBTDevices;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** A known car's Bluetooth link starts a BTDeviceNonObd drive; losing it stops an invalid drive 10 s later. */
@RunWith(RobolectricTestRunner.class)
public class CarBluetoothTest {
    private static final String CAR = "00:11:22:33:44:55";
    @Rule public AppRun run = new AppRun();
    private OBDService mService;
    private BluetoothDevice mCar;

    @Before
    public void carConnects() throws Exception {
        // the web layer stores the user's car: a device without "peripheral"
        MyBTDevices.getInstance(run.app).addWithObject(new JSONObject()
                .put("macAddress", CAR).put("deviceName", "My car").put("car", true));
        mService = run.start();
        // Built from the same MAC as the stored device, so the receiver matches the broadcast's
        // device to it.
        mCar = ((BluetoothManager) run.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(CAR);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    /** Android's broadcast of a Bluetooth link change. */
    private void acl(String action) {
        // Sent through the app context so the app's registered receivers get it; run.idle then
        // runs the main and service loopers.
        run.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, mCar));
        run.idle();
    }

    private void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run.idle();
    }

    @Test
    public void knownCarStartsDriveAndStatusReportsIt() throws Exception {
        assertTrue(mService.isDriveActive());
        assertEquals(OBDService.DeviceMode.BTDeviceNonObd, mService.getDeviceMode());
        // the receiver rebroadcast the list with the car marked connected
        Intent handle = run.broadcasts(BTDeviceReceiver.BT_HANDLE_DRIVE).get(0);
        assertTrue(new JSONArray(handle.getStringExtra("devices")).getJSONObject(0).getBoolean("connected"));
        List<Intent> updates = run.broadcasts(OBDService.BT_STATUS_UPDATE);
        Intent last = updates.get(updates.size() - 1);
        assertEquals(CAR, new JSONObject(last.getStringExtra("connectedDevice")).getString("macAddress"));
        // No GPS distance has been driven yet, so the drive is not valid.
        assertFalse(last.getBooleanExtra("validDrive", true));
        JSONObject status = mService.getBTStatusUpdate();
        // The status call also adds the stored deviceName to the connected device.
        assertEquals("My car", status.getJSONObject("connectedDevice").getString("deviceName"));
        assertFalse(status.getBoolean("validDrive"));
    }

    @Test
    public void lossStopsInvalidDriveAfterTenSeconds() {
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // After 9 of the 10 s the drive still runs; the tenth second stops it.
        pass(9);
        assertTrue(mService.isDriveActive());
        pass(1);
        assertFalse(mService.isDriveActive());
        // Once the drive stops, the status no longer names a connected device.
        assertFalse(mService.getBTStatusUpdate().has("connectedDevice"));
    }

    @Test
    public void lossKeepsValidDriveRunning() throws Exception {
        // 50 m/s for five seconds: past 200 m the drive becomes valid
        LocationManager locations = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Fixes are 0.00045 degrees of latitude apart, about 50 m, matching 50 m/s over each
            // one-second pass. Five fixes span four steps, about 200 m.
            fix.setLatitude(59.3 + i * 0.00045);
            fix.setLongitude(18.0);
            fix.setSpeed(50);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            pass(1);
        }
        assertTrue(mService.getBTStatusUpdate().getBoolean("validDrive"));
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // 11 s is past the 10 s after which an invalid drive would have stopped.
        pass(11);
        assertTrue(mService.isDriveActive());
    }
}
