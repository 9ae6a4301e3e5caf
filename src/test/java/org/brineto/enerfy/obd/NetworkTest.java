/*
 * Tests the Bluetooth side of the app: classic and LE pairing through OBDService, LE scanning and
 * its ignore list, the paired-device query with its Bluetooth-enable step, and the data links to
 * simulated dongles. startService records the pair and scan broadcasts the service sends, and
 * sent() idles the main looper before reading them. Work that finishes on other threads is awaited
 * with waitFor, which polls for up to about 5 s. The stub classes provide advertising LE devices,
 * bonded classic devices and the dongle ends of each link.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.stubs.ClassicLink;
import org.brineto.enerfy.stubs.DongleEnds;
import org.brineto.enerfy.stubs.LeLink;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Pairing, discovery, paired devices, and the links the protocols use. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The address strings act both as the device uuid and as the Bluetooth address given to the
     * adapter and the LE stub.
     */
    private static final DeviceItem ELM = new DeviceItem(1, "OBDII ELM327", DeviceItem.NetworkType.Bluetooth, DeviceItem.ProtocolType.ELM, "02:00:00:00:00:01");
    private static final DeviceItem OBD22 = new DeviceItem(4, "OBD22", DeviceItem.NetworkType.CoreBluetooth, DeviceItem.ProtocolType.OBD22, "02:00:00:00:00:04");

    private final Context mApp = RuntimeEnvironment.getApplication();
    private ServiceController<OBDService> mController;
    /**
     * Filled by the receiver registered in startService; written and read only on the main looper.
     */
    private final List<Intent> mSent = new ArrayList<>();

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
    }

    private OBDService startService() {
        IntentFilter filter = new IntentFilter(OBDService.BROADCAST_INTENT_PAIR);
        filter.addAction(OBDService.BROADCAST_INTENT_SCAN);
        ContextCompat.registerReceiver(mApp, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSent.add(intent);
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The adapter is turned on before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Start flags 0 and start id 1, as for a plain startService call.
        mController = Robolectric.buildService(OBDService.class).create().startCommand(0, 1);
        return mController.get();
    }

    private List<Intent> sent(String action) {
        // Idling first delivers queued broadcasts, so the list includes everything sent so far.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> list = new ArrayList<>();
        for (Intent intent : mSent) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent lastPair() {
        List<Intent> pairs = sent(OBDService.BROADCAST_INTENT_PAIR);
        // Returns null when no pair result has been broadcast yet.
        return pairs.isEmpty() ? null : pairs.get(pairs.size() - 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, idling the looper each round so callbacks
        // posted from other threads get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the loop ran out, this final check makes the timeout a test failure.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void classicPairingOutcomes() throws Exception {
        OBDService service = startService();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The same address as ELM, so the shadow settings below apply to the device the service
        // looks for.
        BluetoothDevice device = adapter.getRemoteDevice(ELM.getUuidString());

        // not seen yet: discovery runs and ends without it
        service.pairDevice(ELM, null, false);
        // An unseen classic device starts discovery; the finished broadcast with no match gives
        // the not-found result.
        assertTrue(adapter.isDiscovering());
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lastPair().getBooleanExtra("success", true));
        assertEquals("Device not found", lastPair().getStringExtra("message"));

        // found by discovery, but the bond fails
        service.pairDevice(ELM, null, false);
        // The device is marked classic before ACTION_FOUND, so the service treats the found device
        // as a classic one.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow's bond attempt has not been set to succeed yet, so pairing fails after the
        // device is found.
        assertEquals("Device did not pair", lastPair().getStringExtra("message"));

        // known now: bonds at once
        shadowOf(device).setCreatedBond(true);
        service.pairDevice(ELM, null, false);
        assertTrue(lastPair().getBooleanExtra("success", false));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void lePairingBindsAndPersists() throws Exception {
        OBDService service = startService();
        // not around: no success after the pairing scan time
        service.pairDevice(OBD22, null, false);
        // Idling 16 s lets the LE pairing scan run out with no device found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(lastPair().getBooleanExtra("success", true));
        assertEquals(0, service.getBoundDevices().length());

        // advertising: bound at once
        LeLink.advertise(LeLink.device(OBD22.getUuidString(), "OBD22 dongle"), -50);
        service.pairDevice(OBD22, null, false);
        // The LE result arrives from the scan, so it is polled for rather than read at once.
        waitFor(() -> lastPair().getBooleanExtra("success", false));
        // with a serial the device is bound without a scan
        service.pairDevice(new DeviceItem(4, "typed in", DeviceItem.NetworkType.CoreBluetooth, DeviceItem.ProtocolType.OBD22, ""), "SN123", false);

        // A fresh NetworkBLE reads the same two entries, so bound devices are stored outside the
        // instance; the first pairing comes first.
        JSONArray bound = new NetworkBLE(mApp, OBDLogService.getSingleton(mApp)).getBoundDevices();
        assertEquals(2, bound.length());
        assertEquals(OBD22.getUuidString(), bound.getJSONObject(0).getString("uuid"));
        assertEquals("OBD22 dongle", bound.getJSONObject(0).getString("name"));
        assertFalse(bound.getJSONObject(0).getBoolean("isElectric"));
        assertEquals("SN123", bound.getJSONObject(1).getString("uuid"));
    }

    @Test
    public void scanRunsWhileResumed() throws Exception {
        OBDService service = startService();
        LeLink.advertise(LeLink.device("02:00:00:00:00:0A", "first"), -40);
        // Resuming starts an LE scan, and each seen device is broadcast as JSON with name, uuid
        // and rssi.
        service.resumeService();
        waitFor(() -> !sent(OBDService.BROADCAST_INTENT_SCAN).isEmpty());
        JSONObject item = new JSONObject(sent(OBDService.BROADCAST_INTENT_SCAN).get(0).getStringExtra("json"));
        assertEquals("first", item.getString("name"));
        assertEquals("02:00:00:00:00:0A", item.getString("uuid"));
        assertEquals(-40, item.getInt("rssi"));

        service.pauseService();
        // Pausing must remove every scan callback from the LE scanner.
        waitFor(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanHonoursIgnoreList() throws Exception {
        NetworkBLE ble = new NetworkBLE(mApp, OBDLogService.getSingleton(mApp));
        List<String> reported = new ArrayList<>();
        // Bluetooth off: no scan
        ble.startScan(item -> reported.add(item.getString("uuid")));
        assertFalse(ble.getDiscoveryInfo().getBoolean("scanning"));

        BluetoothDevice first = LeLink.device("02:00:00:00:00:0A", "first");
        BluetoothDevice second = LeLink.device("02:00:00:00:00:0B", "second");
        ble.startScan(item -> reported.add(item.getString("uuid")));
        LeLink.advertise(first, -40);
        // The device is reported at once as it advertises.
        assertEquals(List.of("02:00:00:00:00:0A"), reported);

        // the devices seen so far are ignored, new ones still reported
        ble.ignoreDiscoveredDevices();
        LeLink.advertise(first, -41);
        LeLink.advertise(second, -42);
        assertEquals(List.of("02:00:00:00:00:0A", "02:00:00:00:00:0B"), reported);
        assertEquals(2, ble.getDiscoveryInfo().getJSONArray("devices").length());

        ble.clearIgnoreDiscoveredDevices();
        // After clearing, first is reported again, making a third entry.
        LeLink.advertise(first, -43);
        assertEquals(3, reported.size());
        ble.stopScan();
        assertFalse(ble.getDiscoveryInfo().getBoolean("scanning"));
    }

    @Test
    public void pairedDevicesAfterTurningBluetoothOnElseAnError() throws Exception {
        OBDService service = startService();
        ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final List<Object> answers = new ArrayList<>();
        // Records whatever the service answers, a device array or an error text, in arrival order.
        CallbackContext callback = new CallbackContext("1", null) {
            @Override
            public void success(JSONArray message) {
                answers.add(message);
            }

            @Override
            public void error(String message) {
                answers.add(message);
            }
        };
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Baseline count; each round must end with the state receiver unregistered.
        int receivers = shadowApp.getRegisteredReceivers().size();
        // Bluetooth comes on, then once it stays off: each call is answered and its receiver goes
        for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF}) {
            adapter.disable();
            service.getPairedDevices(callback);
            // getPairedDevices turns Bluetooth on itself and waits for the state broadcast to
            // decide.
            assertTrue(adapter.isEnabled());
            // STATE_ON makes the first call answer with the bonded devices; STATE_OFF makes the
            // second answer with an error.
            mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(receivers, shadowApp.getRegisteredReceivers().size());
        }
        assertEquals(2, answers.size());
        JSONObject device = ((JSONArray) answers.get(0)).getJSONObject(0);
        assertEquals("02:00:00:00:00:01", device.getString("macAddress"));
        assertEquals("OBDII", device.getString("deviceName"));
        assertEquals("Bluetooth could not be turned on", answers.get(1));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads until a carriage return or end of stream; the return itself is dropped.
        for (int c = in.read(); c != -1 && c != '\r'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }

    /** The app writes a command, the dongle answers; one side closing ends the other's reads. */
    private static void roundTrip(NetworkManager.Link link, DongleEnds ends, boolean appCloses) throws Exception {
        link.getOutputStream().write("010D\r".getBytes());
        assertEquals("010D", readLine(ends.fromApp));
        ends.toApp.write("41 0D 32 0123456789ABCDEF\r".getBytes());
        // The reply is compared whole, so every byte the dongle sends must reach the app
        // unchanged.
        assertEquals("41 0D 32 0123456789ABCDEF", readLine(link.getInputStream()));
        if (appCloses) {
            link.close();
            // Closing the app's end makes the dongle side read end of stream.
            assertEquals(-1, ends.fromApp.read());
        } else {
            ends.close();
            // Here the dongle closes, and the app's next read gets end of stream.
            assertEquals(-1, link.getInputStream().read());
        }
    }

    @Test
    public void linksReachTheDongles() throws Exception {
        OBDLogService log = OBDLogService.getSingleton(mApp);
        NetworkBT bt = new NetworkBT(mApp, log);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            // The classic device is not bonded yet, so connecting must throw an IOException.
            bt.connect(ELM);
            throw new AssertionError("connected to a device not bonded");
        } catch (IOException expected) {
        }
        // Bonding the device and attaching simulated ends gives connect something to reach.
        DongleEnds classic = ClassicLink.attach(ClassicLink.bondedDevice(ELM.getUuidString(), "OBDII"));
        roundTrip(bt.connect(ELM), classic, true);
        try {
            // The previous round trip closed the link, and connect must fail.
            bt.connect(ELM);
            throw new AssertionError("connected after the dongle went");
        } catch (IOException expected) {
        }

        NetworkBLE ble = new NetworkBLE(mApp, log);
        DongleEnds le = LeLink.attach(LeLink.device(OBD22.getUuidString(), "OBD22"));
        // The LE link is checked with the dongle closing first, the reverse of the classic case.
        roundTrip(ble.connect(OBD22), le, false);
        try {
            // After the dongle side closed, reconnecting to it must fail with an IOException.
            ble.connect(OBD22);
            throw new AssertionError("connected after the dongle went");
        } catch (IOException expected) {
        }
    }
}
