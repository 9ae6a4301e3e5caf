/*
 * Runs each protocol against a dongle object driven by a CarState: ELM, GoPoint and OBD2 through
 * NetworkBT over a ClassicLink, and OBD22 through NetworkBLE over a LeLink, all with the bundled
 * OBD execution and a background Handler. The protocol's listener turns each callback into a
 * one-line text event in a blocking queue, and the test thread waits for events with next,
 * matching them by prefix. The protocol under test is kept in mProtocol so tearDown can stop it
 * even when an assertion fails.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.brineto.enerfy.R;
import org.brineto.enerfy.stubs.CarState;
import org.brineto.enerfy.stubs.ClassicDongle;
import org.brineto.enerfy.stubs.ClassicLink;
import org.brineto.enerfy.stubs.LeDongle;
import org.brineto.enerfy.stubs.LeLink;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The protocols over their links to the dongle stand-ins, with the bundled OBD execution. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Every vin event is expected to carry this VIN back from the CarState.
     */
    private static final String VIN = "1D4GP00R55B123456";

    private final Context mApp = RuntimeEnvironment.getApplication();
    private final OBDLogService mLog = OBDLogService.getSingleton(mApp);
    /**
     * Filled by the listener on the thread the protocol calls it on, and drained only by next on
     * the test thread.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    // every event taken from mEvents so far
    private final StringBuilder mSeen = new StringBuilder();
    private HandlerThread mThread;
    private Handler mHandler;
    private OBDExecution mExec;
    private ProtocolManager mProtocol;

    /**
     * Each callback becomes one event line whose first word is the prefix next matches on, for
     * example onSample with rpm 1726 and speed 55 gives "sample 1726 55", and null values print as
     * "null".
     */
    private final ProtocolManager.ProtocolListener mListener = new ProtocolManager.ProtocolListener() {
        public void onSample(ProtocolManager sender, SampleItem sample) {
            mEvents.add("sample " + sample.getRpm() + " " + sample.getSpeed());
        }

        public void onVin(ProtocolManager sender, String vin, String serialNo, String uuid, boolean boxRemoved,
                          JSONArray recentTravels, int step) {
            // The step number is glued to "vin", so next("vin4") waits for step 4 only; an empty
            // travel array prints as [].
            mEvents.add(String.format("vin%d %s %s %s %s", step, vin, serialNo, uuid, recentTravels));
        }

        public int isElectricCheck(ProtocolManager sender, String serialNo, String uuid) {
            // No device is treated as electric in these tests.
            return 0;
        }

        public void onConnect(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device) {
            mEvents.add("connect " + device.getComputerId());
        }

        public void onConnectFailed(ProtocolManager sender, DeviceItem.NetworkType netType, Exception ex) {
            mEvents.add("failed " + ex.getMessage());
        }

        public void onLostContact(ProtocolManager sender, DeviceItem.NetworkType netType) {
            mEvents.add("lost");
        }

        public void onTemporaryDown(ProtocolManager sender, DeviceItem.NetworkType netType) {
            mEvents.add("down");
        }

        public void onStateChange(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device,
                                  String nStateDesc, short netStep, short maxNetStep, DeviceItem.ProtocolType obdPclType,
                                  short ecuPclType, String pStateDesc, short pclStepNumber, short maxPclSteps) {
            // For example "state ELM 2/2 4/4": network step of its maximum, then protocol step of
            // its maximum.
            mEvents.add(String.format("state %s %d/%d %d/%d", obdPclType, netStep, maxNetStep, pclStepNumber, maxPclSteps));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The protocols post their work to this thread's looper; tearDown quits it.
        mThread = new HandlerThread("background");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        InputStream in = mApp.getResources().openRawResource(R.raw.obd);
        mExec = new OBDExecution();
        // The \A delimiter makes the whole stream one token, so next returns the full JSON text.
        mExec.readFromJson(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
    }

    @After
    public void tearDown() {
        if (mProtocol != null) {
            // stop(true) ends the protocol of a finished or failed test before the next test
            // builds its own.
            mProtocol.stop(true);
        }
        mThread.quit();
    }

    /** The next event starting with prefix (earlier ones are skipped); fails after 10 s. */
    private String next(String prefix) throws InterruptedException {
        // One 10 s deadline covers all polls, so skipped events cannot stretch the wait; each poll
        // waits only the time left.
        long end = System.currentTimeMillis() + 10000;
        String event;
        while ((event = mEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Skipped events are gone from the queue but stay in mSeen, which assertions use to
            // check that an event never came.
            mSeen.append(event).append('\n');
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + prefix);
        return null;
    }

    private NetworkBT classicNetwork() {
        NetworkBT network = new NetworkBT(mApp, mLog);
        // Each network gets its own ArrayList copy of the computers read from the bundled
        // execution.
        network.setDeviceList(new java.util.ArrayList<>(mExec.getComputers()));
        return network;
    }

    private ClassicDongle startElm(CarState car) throws Exception {
        ClassicDongle dongle = new ClassicDongle(car, ClassicLink.attach(ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII")));
        dongle.start();
        mProtocol = new ProtocolELM(mApp, classicNetwork(), mLog, 0, mExec, mHandler);
        mProtocol.setProtocolListener(mListener);
        mProtocol.start();
        return dongle;
    }

    private static CarState car(int rpm, int speed) throws Exception {
        return new CarState(rpm, speed, VIN, "SN-1", "UUID-1", false, null);
    }

    @Test
    public void classicProtocolsConnectAndSampleThroughTheirLink() throws Exception {
        // Index i picks the protocol and gives each dongle its own address; the bundled computers
        // have ids 1 to 3 in this order, hence connect i+1.
        String[] addresses = {"02:00:00:00:00:01", "02:00:00:00:00:02", "02:00:00:00:00:03"};
        String[] firstSetUp = {"ATZ", "ATWS", "ATD"};
        for (int i = 0; i < 3; i++) {
            ClassicDongle dongle = new ClassicDongle(car(1726, 55),
                    ClassicLink.attach(ClassicLink.bondedDevice(addresses[i], "dongle")));
            dongle.start();
            NetworkBT network = classicNetwork();
            mProtocol = i == 0 ? new ProtocolELM(mApp, network, mLog, 0, mExec, mHandler)
                    : i == 1 ? new ProtocolGoPoint(mApp, network, mLog, 0, mExec, mHandler)
                    : new ProtocolOBD2(mApp, network, mLog, 0, mExec, mHandler);
            mProtocol.setProtocolListener(mListener);
            mProtocol.start();

            String type = mProtocol.getObdProtocolType().toString();
            // The classic protocols report the device address as both serial number and uuid, not
            // the SN-1 and UUID-1 of the CarState.
            assertEquals(String.format("vin1 %s %s %s []", VIN, addresses[i], addresses[i]), next("vin"));
            next("state " + type + " 2/2 4/4");
            assertEquals("connect " + (i + 1), next("connect"));
            assertEquals("sample 1726 55", next("sample"));
            // Each protocol opens with its own first command: ATZ for ELM, ATWS for GoPoint, ATD
            // for OBD2.
            assertEquals(firstSetUp[i], dongle.getRequests().get(0));
            // the pre-init PIDs keep their answers: supported pids, and none for distance
            assertEquals("41 00 00 18 00 00", mExec.getPidPreInits().get(0).getResponse());
            assertEquals("NO DATA", mExec.getPidPreInits().get(1).getResponse());
            // Stopping and clearing here keeps events of one protocol from being matched in the
            // next round.
            mProtocol.stop(true);
            mEvents.clear();
        }
    }

    @Test
    public void carNotAnsweringGivesConnectFailed() throws Exception {
        CarState car = car(0, 0);
        // With the ignition off the car answers no PID, so connecting must end in onConnectFailed.
        car.setIgnition(false);
        ClassicDongle dongle = startElm(car);

        assertEquals("failed the car did not answer", next("failed"));
        // mSeen holds every event taken up to the failure, so no connect event came first.
        assertTrue(mSeen.toString(), !mSeen.toString().contains("connect "));
        // ATSP0 is the ELM327 command for automatic protocol search, so the protocol got that far
        // before giving up.
        assertTrue(dongle.getRequests().contains("ATSP0"));
    }

    @Test
    public void linkLostMidDriveGivesLostContact() throws Exception {
        ClassicDongle dongle = startElm(car(900, 30));
        assertEquals("sample 900 30", next("sample"));

        // The link breaks after a good sample; the protocol must report lost contact.
        dongle.drop();
        next("lost");
    }

    @Test
    public void malformedAnswerGivesNoValueAndSamplingGoesOn() throws Exception {
        CarState car = car(1200, 40);
        startElm(car);
        assertEquals("sample 1200 40", next("sample"));

        // answers cut short: "41 0C 12" and "41 0D"
        car.setNoisyBus(true);
        // A cut-short answer gives a sample with null rpm and speed, not a lost link.
        assertEquals("sample null null", next("sample null"));
        car.setNoisyBus(false);
        // Waiting on "sample 1200" skips any further null samples still queued.
        assertEquals("sample 1200 40", next("sample 1200"));
        assertTrue(mSeen.toString(), !mSeen.toString().contains("lost"));
    }

    @Test
    public void obd22ReportsSerialElectricAndNewTravels() throws Exception {
        // Three travels are stored on the car, with ids 5, 7 and 9.
        JSONArray stored = new JSONArray("[{\"travelId\":5},{\"travelId\":7,\"distance\":1200},{\"travelId\":9}]");
        CarState car = new CarState(800, 20, VIN, "SN-22", "UUID-22", true, stored);
        BluetoothDevice device = LeLink.device("02:00:00:00:00:04", "OBD22");
        new LeDongle(car, LeLink.attach(device)).start();
        NetworkBLE network = new NetworkBLE(mApp, mLog);
        network.setDeviceList(new java.util.ArrayList<>(mExec.getComputers()));
        ProtocolOBD22 obd22 = new ProtocolOBD22(mApp, network, mLog, 0, mExec, mHandler);
        mProtocol = obd22;
        obd22.setProtocolListener(mListener);
        obd22.start();

        assertEquals(String.format("vin1 %s SN-22 UUID-22 []", VIN), next("vin"));
        // The OBD22 computer has id 4 in the bundled execution.
        next("connect 4");
        // Unlike the classic protocols, OBD22 reports the CarState's own serial and uuid, and
        // sends vin steps 2 and 3 after connecting, still with no travels.
        assertEquals(String.format("vin2 %s SN-22 UUID-22 []", VIN), next("vin"));
        assertEquals(String.format("vin3 %s SN-22 UUID-22 []", VIN), next("vin"));
        assertEquals("sample 800 20", next("sample"));

        // the travels newer than the backend's last one, then cleared on the dongle
        obd22.setUploadedTravelId(5);
        assertEquals(String.format("vin4 %s SN-22 UUID-22 [{\"travelId\":7,\"distance\":1200},{\"travelId\":9}]", VIN),
                next("vin4"));
        obd22.clearTravelsIncluding(9);
        // Clearing happens on the protocol's thread, so this polls up to 100 times 50 ms, about 5
        // s, for the car to hold no travels.
        for (int i = 0; i < 100 && car.getTravelCount() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, car.getTravelCount());
        // Sampling must go on after the travels are cleared.
        assertNotNull(next("sample 800 20"));
    }
}
