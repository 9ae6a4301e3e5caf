/*
 * Drives the OBD service end to end under Robolectric. A ClassicDongle or LeDongle is attached
 * over ClassicLink or LeLink, the AppRun rule starts the service, and each test then steers the
 * CarState (rpm, speed, bus noise) while reading the service's broadcasts, the samples table in
 * vehicle.db and the finished drives. Simulated time moves only through tick, one second per step,
 * and the worker looper is drained through run.idle(). waitFor polls real time for work done on
 * other threads. drive() stores the running service in mService, so it must run before any helper
 * or assert that uses mService.
 */
package org.brineto.enerfy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.stubs.CarDongle;
import org.brineto.enerfy.stubs.CarState;
import org.brineto.enerfy.stubs.ClassicDongle;
import org.brineto.enerfy.stubs.ClassicLink;
import org.brineto.enerfy.stubs.LeDongle;
import org.brineto.enerfy.stubs.LeLink;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** OBD drives, their break rules and the dongle data: drives from the stand-in dongles through the running service. */
@RunWith(RobolectricTestRunner.class)
public class ObdDriveTest {
    /**
     * Every car built by car() reports this VIN, and the VIN broadcast is checked against it.
     */
    private static final String VIN = "1D4GP00R55B123456";
    @Rule public AppRun run = new AppRun();
    /**
     * Set by drive() and null until it runs.
     */
    private OBDService mService;

    private static CarState car(int rpm, int speed) throws Exception {
        return new CarState(rpm, speed, VIN, "SN-1", "UUID-1", false, null);
    }

    private static ClassicDongle elm(CarState car) throws Exception {
        // The dongle pairs with a bonded classic device at this address and name and is started
        // before drive(), so it is already running when the service starts OBD.
        ClassicDongle dongle = new ClassicDongle(car, ClassicLink.attach(ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII")));
        dongle.start();
        return dongle;
    }

    /** The app started with this dongle in the car, the chosen device (1 ELM, 4 OBD22) started; the first sample seen. */
    private void drive(int deviceId) throws Exception {
        mService = run.start();
        mService.setDevice(deviceId);
        mService.startObd(OBDService.StartObdMode.Default);
        // A first sample broadcast means the connection and step broadcasts came before it, so
        // callers can assert on step, device and VIN broadcasts at once.
        waitFor(() -> !run.broadcasts(OBDService.OBD_SAMPLE_INTENT).isEmpty());
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 20 ms sleep, about 20 s of wall time. run.idle() runs after each
        // sleep so worker messages posted meanwhile are handled before the next check. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++, run.idle())
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    private void waitForSample(int rpm) throws InterruptedException {
        // -1 is the default when Rpm is absent, so waitForSample(-1) also matches samples that
        // carry no Rpm value.
        waitFor(() -> last(OBDService.OBD_SAMPLE_INTENT).getIntExtra("Rpm", -1) == rpm);
    }

    /** Seconds pass: the service's 1 s tasks run on its worker looper. */
    private void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // idleFor moves the main looper's clock one second and runs the tasks that fall due.
            // run.idle() then lets the worker handle what they posted before the next second is
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            run.idle();
        }
    }

    private Intent last(String action) {
        List<Intent> sent = run.broadcasts(action);
        // Throws when nothing was sent, so callers wait for a broadcast before calling this.
        return sent.get(sent.size() - 1);
    }

    private List<Integer> secondsLeft(OBDService.BreakRuleType rule) {
        // Collects the SecondsLeft values of every break broadcast, in send order, whose BreakRule
        // extra equals the rule's number.
        List<Integer> left = new ArrayList<>();
        for (Intent intent : run.broadcasts(OBDService.OBD_BREAK_INTENT))
            if (intent.getIntExtra("BreakRule", 0) == rule.getNumVal())
                left.add(intent.getIntExtra("SecondsLeft", -1));
        return left;
    }

    @Test
    public void obdDriveStoresAveragedSamplesAndEndsOnStop() throws Exception {
        CarState car = car(1726, 55);
        elm(car);
        drive(1);
        List<Integer> steps = new ArrayList<>();
        // Collapses runs of the same step, so List.of(0, 1, 2, 3, 4) means the steps went 0
        // through 4 in order, each seen at least once.
        for (Intent step : run.broadcasts(OBDService.OBD_STEP_INTENT))
            if (steps.isEmpty() || steps.get(steps.size() - 1) != step.getShortExtra("LastPclStep", (short) -1))
                steps.add((int) step.getShortExtra("LastPclStep", (short) -1));
        assertEquals(List.of(0, 1, 2, 3, 4), steps);
        Intent step = last(OBDService.OBD_STEP_INTENT);
        assertEquals(4, step.getShortExtra("LastMaxPclStep", (short) 0));
        assertEquals(2, step.getShortExtra("LastNetStep", (short) 0));
        assertTrue(step.getBooleanExtra("Completed", false));
        assertEquals(1, last(OBDService.OBD_DEVICE_INTENT).getIntExtra("ComputerIdUsed", 0));
        assertEquals(VIN, last(OBDService.OBD_VIN_INTENT).getStringExtra("Vin"));
        assertEquals(55, last(OBDService.OBD_SAMPLE_INTENT).getIntExtra("Speed", 0));
        assertTrue(mService.isDriveActive());

        car.setRpm(1800);
        // A sample at 1800 is seen before the tick, so the stored second mixes readings at 1726
        // and 1800. A value strictly between them shows averaging; a plain mean of the two would
        // be 1763.
        waitForSample(1800);
        tick(1);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("vehicle.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT pid0, pid1 FROM samples", null)) {
            // Exactly one row after one tick: one stored sample for that second.
            assertTrue(c.getCount() == 1 && c.moveToFirst());
            assertTrue(c.getInt(0) + " is no average", c.getInt(0) > 1726 && c.getInt(0) < 1800);
            assertEquals(55, c.getInt(1));
        }

        run.backend.stop();     // the upload fails: the finished drive stays listed
        mService.stopObd();
        run.idle();
        assertFalse(mService.isDriveActive());
        VehicleDbAdapter db = new VehicleDbAdapter(run.app);
        db.open();
        List<DriveItem> finished = db.getFinishedDrives();
        db.close();
        assertEquals(1, finished.size());
        // The stored drive ends with its final chunk and carries AppRun.USER_ID, the logged-in
        // user.
        assertTrue(finished.get(0).getFinalChunk());
        assertEquals(Integer.valueOf(AppRun.USER_ID), finished.get(0).getUserId());
    }

    @Test
    public void zeroRpmAndSpeedCountDownThenEndTheDrive() throws Exception {
        CarState car = car(1726, 55);
        elm(car);
        drive(1);
        // One second with the car moving is recorded before rpm and speed drop to zero.
        tick(1);
        car.setRpm(0);
        car.setSpeed(0);
        waitForSample(0);
        // The 310-round cap bounds the test if the drive never ends; 3 s of hold plus the 300 s
        // break fit under it.
        for (int i = 0; i < 310 && mService.isDriveActive(); i++)
            tick(1);
        assertFalse(mService.isDriveActive());
        // the rule holds after 3 s of zeros; the drive stops once the 300 s break is used up
        List<Integer> expected = new ArrayList<>();
        // 297 broadcasts, one per second, each one lower than the last and ending at 0.
        for (int left = 296; left >= 0; left--)
            expected.add(left);
        assertEquals(expected, secondsLeft(OBDService.BreakRuleType.ZeroExceeded));
        // The default is true, so a missing extra fails the check; the last start change has to
        // report the service as stopped.
        assertFalse(last(OBDService.OBD_START_CHANGE_INTENT).getBooleanExtra("started", true));
    }

    @Test
    public void dongleGoingAwayEndsADriveWithoutUserElseCountsDown() throws Exception {
        // engine running, car standing: the drive has no user yet
        CarDongle dongle = elm(car(900, 0));
        drive(1);
        assertTrue(mService.isDriveActive());
        dongle.drop();
        waitFor(() -> !mService.isDriveActive());
        // Exactly one invalid-drive broadcast for the ownerless drive.
        assertEquals(1, run.broadcasts(OBDService.OBD_INVALID_DRIVE).size());

        // the dongle back in a moving car: the drive has a user, and losing the dongle counts down
        dongle = elm(car(1500, 40));
        // No new startObd call is made: the service finds the returned dongle at the same address
        // by itself.
        waitForSample(1500);
        dongle.drop();
        // no time passes until the loss is seen, else the idle rule's break comes first
        waitFor(() -> !mService.isObdCompleted());
        // After the loss, the lost-connection countdown starts from a full 300 and drops by one
        // per tick while the drive stays active.
        tick(2);
        assertEquals(List.of(300, 299), secondsLeft(OBDService.BreakRuleType.LostConnection).subList(0, 2));
        assertTrue(mService.isDriveActive());
    }

    @Test
    public void idleBreakCountsFromTheLastMovingSampleAlsoWhileTheWorkerIsBusy() throws Exception {
        CarState car = car(1500, 40);
        elm(car);
        drive(1);
        tick(1);
        car.setRpm(1600);
        waitForSample(1600);
        // the bus gives no values for 9 s, then the car stands: idle holds 11 s after moving, the zero rule not yet
        car.setNoisyBus(true);
        waitForSample(-1);
        tick(9);
        car.setRpm(0);
        car.setSpeed(0);
        car.setNoisyBus(false);
        waitForSample(0);
        // Nine silent seconds plus the standing seconds give the 11 s of idle time, so the first
        // idle broadcast shows 300 − 11 = 289.
        tick(3);
        assertEquals(List.of(289), secondsLeft(OBDService.BreakRuleType.IdleExceeded));

        // the worker busy for 3 s: the service's own countdown goes on each second
        CountDownLatch busy = new CountDownLatch(1);
        // The private worker handler is read by reflection. The posted task blocks on the latch
        // and keeps the worker thread busy.
        Field worker = OBDService.class.getDeclaredField("mBgMsgHandler");
        worker.setAccessible(true);
        ((Handler) worker.get(mService)).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag so the worker thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        // Only the main looper is advanced and the worker is never idled, so the broadcasts in
        // this window come from the service's own countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Integer> left = secondsLeft(OBDService.BreakRuleType.IdleExceeded);
        // The list is read before the worker is released, and releasing it keeps the worker from
        // staying blocked after the test.
        busy.countDown();
        assertEquals(List.of(289, 288, 287), left);
    }

    /** The user's profile as the web layer stores it. */
    private void profile(JSONObject profile) {
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("userProfile", profile.toString()).commit();
    }

    /**
     * One insurance whose serial matches the LE dongle's SN-22. connectionType 1 leads to a bind
     * request, while 2 turns the drive electric without one.
     */
    private static JSONObject insurance(int connectionType) throws Exception {
        return new JSONObject().put("insurances", new JSONArray().put(new JSONObject()
                .put("serialNo", "SN-22").put("connectionType", connectionType)));
    }

    private static void le(CarState car) {
        // The LE device is named OBD22 and is chosen with drive(4).
        new LeDongle(car, LeLink.attach(LeLink.device("02:00:00:00:00:04", "OBD22"))).start();
    }

    @Test
    public void obd22AsksToBindInsuranceTurnsElectricAndHandsNewTravelsOn() throws Exception {
        // The pluginData insurance id 3 is what the bind request must carry back.
        profile(insurance(1).put("pluginData", new JSONObject("{\"insurances\":[{\"id\":3}]}")));
        // the backend holds travel 5 of this dongle; the dongle still has 3 and the newer 7 and 9
        new DriveService(run.app, AppRun.TOKEN).postTravelData("SN-22", new JSONArray("[{\"travelId\":5}]"));
        CarState car = new CarState(800, 20, VIN, "SN-22", "UUID-22", true,
                new JSONArray("[{\"travelId\":3},{\"travelId\":7},{\"travelId\":9,\"distance\":1200}]"));
        le(car);
        drive(4);
        // Waits until the dongle has handed over all its travels.
        waitFor(() -> car.getTravelCount() == 0);
        JSONObject bind = new JSONObject(last(OBDService.BIND_INSURANCE_INTENT).getStringExtra("json"));
        assertEquals("SN-22", bind.getString("serialNo"));
        assertEquals(3, bind.getJSONArray("insurances").getJSONObject(0).getInt("id"));
        assertEquals(OBDService.DeviceMode.Electric, mService.getDeviceMode());
        File held = new File(run.backend.getUserDir(AppRun.USER_ID), "../../devices/SN-22.json");
        JSONArray travels = new JSONArray(new String(Files.readAllBytes(held.toPath())));
        // Travel 3, older than the held 5, is not added; 7 and 9 follow 5 in order, and 9 keeps
        // its distance of 1200.
        assertEquals(3, travels.length());
        for (int i = 0; i < 3; i++)
            assertEquals(new int[] {5, 7, 9}[i], travels.getJSONObject(i).getInt("travelId"));
        assertEquals(1200, travels.getJSONObject(2).getInt("distance"));
    }

    @Test
    public void obd22OfAnElectricInsuranceTurnsTheDriveElectric() throws Exception {
        profile(insurance(2));
        le(new CarState(800, 20, VIN, "SN-22", "UUID-22", false, null));
        drive(4);
        waitFor(() -> mService.getDeviceMode() == OBDService.DeviceMode.Electric);
        assertTrue(mService.isDriveActive());
        // An electric insurance needs no binding, so no bind request is broadcast.
        assertTrue(run.broadcasts(OBDService.BIND_INSURANCE_INTENT).isEmpty());
    }
}
