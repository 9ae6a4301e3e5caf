/*
 * Runs the app through AppRun against a BackendServer replacement and judges the backend jobs only
 * by broadcasts, stored files and preferences. tick advances the main looper one second at a time,
 * optionally with a GPS fix, and then idles the service's loopers. waitFor also sleeps in real
 * time, because uploads and downloads run on the app's own threads. backend swaps AppRun's default
 * server for one whose user settings make drives raise alerts and which can serve a chosen
 * obd.json and firmware file.
 */
package org.brineto.enerfy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.stubs.BackendServer;
import org.brineto.enerfy.stubs.CarState;
import org.brineto.enerfy.stubs.ClassicDongle;
import org.brineto.enerfy.stubs.ClassicLink;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Upload, downloads, device upload, external app and login through the running service and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    private static final String DONE = OBDService.BROADCAST_INTENT_UPLOAD_DONE;
    private static final String ALERT = "eu.brineto.intent.OBD_alert_info";

    @Rule public AppRun run = new AppRun();
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each fix moves 0.0004 degrees north, about 44 m, so a drive in tick passes the 200 m
     * validity mark within a few fixes.
     */
    private double mLat = 59.3;

    /** Seconds pass; with speed >= 0 (m/s) a GPS fix comes each second. */
    private void tick(int seconds, float speed) {
        LocationManager lm = run.app.getSystemService(LocationManager.class);
        for (int i = 0; i < seconds; i++) {
            // A negative speed lets time pass with no fix, which the retry and polling tests use
            // to wait without driving.
            if (speed >= 0) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(mLat += 0.0004);
                fix.setSpeed(speed);
                shadowOf(lm).simulateLocation(fix);
            }
            // The main looper goes first so that tasks it posts to the service's loopers are run
            // by run.idle in the same second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            run.idle();
        }
    }

    /** Waits (real time, up to 10 s) for the app's threads. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms cap the wait at 10 s of real time; the final assert turns a timeout
        // into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            run.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int count(String action) {
        return run.broadcasts(action).size();
    }

    private Intent last(String action) {
        return run.broadcasts(action).get(count(action) - 1);
    }

    /**
     * True once any device broadcast so far carries the flag as true.
     */
    private boolean deviceSent(String flag) {
        return run.broadcasts(OBDService.BROADCAST_INTENT_DEVICE).stream().anyMatch(i -> i.getBooleanExtra(flag, false));
    }

    /** The user's settings: any distance costs too much, over 110 km/h is too fast. */
    private void backend(File obdJson, File firmware) throws Exception {
        // The old server must be stopped first because the new one binds the same port, taken from
        // R.string.backend_url.
        run.backend.stop();
        run.backend = new BackendServer(AppRun.backendPort(run.app), temp.newFolder(),
                Map.of(AppRun.TOKEN, new BackendServer.User(AppRun.USER_ID, 1000.0, 0.0, 110, 10.0)), obdJson, firmware);
        run.backend.start();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(run.app);
    }

    /**
     * setDevice(-1) selects the phone-only drive (NonObd), and chunkSeconds sets how often a part
     * of the drive is uploaded.
     */
    private OBDService startPhoneDrive(int chunkSeconds) {
        OBDService service = run.start();
        service.setDriveDataInterval(chunkSeconds);
        service.setDevice(-1);
        service.startObd(OBDService.StartObdMode.Default);
        run.idle();
        return service;
    }

    @Test
    public void chunkUploadWithProgressAndPartialAlerts() throws Exception {
        backend(null, null);
        prefs().edit().putString("userProfile", "{\"insurances\":[{\"serialNo\":\"S1\"}]}").commit();
        // With 5 s chunks, 9 s of fixes at 40 m/s produce more than one chunk upload; the test
        // waits until two alerts have been broadcast.
        OBDService service = startPhoneDrive(5);
        tick(9, 40);
        waitFor(() -> count(ALERT) == 2);

        assertEquals(3, new JSONObject(last(DONE).getStringExtra("Result")).getInt("alarm"));
        assertEquals(3, run.broadcasts(ALERT).get(0).getIntExtra("noteType", 0));
        assertEquals(4, last(ALERT).getIntExtra("noteType", 0));
        assertEquals(100, last(OBDService.BROADCAST_INTENT_UPLOAD_PROGRESS).getIntExtra("Progress", 0));
        // The whole drive ends up stored as drives/1.txt under the user's directory, and nothing
        // is left to upload.
        assertTrue(new File(run.backend.getUserDir(AppRun.USER_ID), "drives/1.txt").exists());
        assertEquals(0, service.getFilesLeft());
    }

    @Test
    public void failedUploadIsRetriedWithDoublingWaits() throws Exception {
        // With 300 s chunks nothing uploads during the 8 s, so the only upload starts at stopObd,
        // after the backend is down, and fails.
        OBDService service = startPhoneDrive(300);
        tick(8, 40);
        run.backend.stop();
        service.stopObd();
        waitFor(() -> count(DONE) == 1);
        // Trace: at 2 s the server is still down; at 4 s it is up but the token "nobody" gets 401;
        // at 8 s the real token succeeds. Each wait doubles the previous one.
        int[] waits = {2, 4, 8};
        for (int n = 0; n < waits.length; n++) {
            assertNotNull(last(DONE).getStringExtra("ErrorMessage"));
            // back up but the token is refused (401), then accepted
            prefs().edit().putString("authToken", n == 1 ? "nobody" : AppRun.TOKEN).commit();
            if (n == 1)
                run.backend.start();
            tick(waits[n] - 1, -1);
            // The real sleep gives a wrongly early retry time to broadcast before the count is
            // checked, one second before the retry is due.
            Thread.sleep(300);
            assertEquals(n + 1, count(DONE));
            tick(1, -1);
            int expected = n + 2;
            waitFor(() -> count(DONE) == expected);
        }
        assertNull(last(DONE).getStringExtra("ErrorMessage"));
    }

    @Test
    public void downloadsAreRetriedUntilTheySucceed() throws Exception {
        // A copy of obd.json with one device name changed lets the test tell the downloaded file
        // from the bundled one.
        File json = temp.newFile();
        Files.write(json.toPath(), new String(Files.readAllBytes(new File("src/main/res/raw/obd.json").toPath()))
                .replace("OBDII ELM327", "Downloaded ELM").getBytes());
        File firmware = new File(temp.getRoot(), "iOBD2.bin");
        backend(json, firmware);
        OBDService service = run.start();
        tick(1, -1);
        waitFor(() -> deviceSent("DevicesDownloaded"));
        assertEquals("Downloaded ELM", service.loadObdExecution().getComputers().get(0).getDeviceName());

        // iOBD2.bin was missing (404): fetched again after 60 s
        File bin = new File(run.app.getFilesDir(), "bin/iOBD2.bin");
        Files.write(firmware.toPath(), new byte[3]);
        tick(60, -1);
        waitFor(() -> bin.length() == 3);
    }

    @Test
    public void connectedDeviceReachesTheBackend() throws Exception {
        OBDService service = run.start();
        new ClassicDongle(new CarState(1500, 50, "1D4GP00R55B123456", "SN-1", "UUID-1", false, null),
                ClassicLink.attach(ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII"))).start();
        service.setDevice(1);
        service.startObd(OBDService.StartObdMode.Default);
        waitFor(() -> deviceSent("DeviceUploaded"));
        File stored = new File(run.backend.getUserDir(AppRun.USER_ID), "device.json");
        // The backend stored deviceId 1 and the app recorded DeviceUsed 1, matching setDevice(1).
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(stored.toPath()))).getInt("deviceId"));
        assertEquals(1, prefs().getInt("DeviceUsed", 0));
    }

    @Test
    @Config(application = AppRun.ExternalApp.class)
    public void externalAppPollsLastPartialEvery10s() throws Exception {
        run.start();
        tick(10, -1);
        waitFor(() -> count(DONE) == 1);
        // The external flavour polls the last partial drive every 10 s; before any upload the
        // backend answers 404.
        assertEquals(404, last(DONE).getIntExtra("StatusCode", 0));

        // the external device uploads a chunk of a drive, later its final chunk
        File file = temp.newFile();
        long now = System.currentTimeMillis();
        // A minimal drive file of two header lines and one tab-separated sample row; the backend
        // only needs to count one sample.
        Files.write(file.toPath(), ("version\t4\nsamples\t1\n" + now + "\t1\t\t\t\t\t50" + "\t".repeat(16)).getBytes());
        DriveService device = new DriveService(run.app, AppRun.TOKEN);
        // false sends a non-final chunk, which the next poll returns as the last partial drive.
        device.uploadFile(file.getPath(), new Date(now), false, percent -> { });
        tick(10, -1);
        waitFor(() -> count(DONE) == 2);
        assertEquals(1, new JSONObject(last(DONE).getStringExtra("Result")).getInt("samples"));

        // The final chunk ends the drive, so the following poll finds no partial drive and gets
        // 404 again.
        device.uploadFile(file.getPath(), new Date(now), true, percent -> { });
        tick(10, -1);
        waitFor(() -> count(DONE) == 3);
        assertEquals(404, last(DONE).getIntExtra("StatusCode", 0));
    }

    @Test
    public void loginPausePushAndPermissionReachTheService() throws Exception {
        // Bluetooth must be on for resumeService to report scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OBDService service = startPhoneDrive(300);
        MyBTDevices devices = MyBTDevices.getInstance(run.app);
        devices.addWithObject(new JSONObject("{\"macAddress\":\"02:00:00:00:00:09\"}"));
        assertTrue(service.isDriveActive());
        prefs().edit().remove("authToken").commit();
        service.loggedOut();
        run.idle();
        assertFalse(service.isDriveActive());
        // Logging out marks the stored devices disabled; logging in clears the mark.
        assertTrue(devices.getMyDevices().getJSONObject(0).getBoolean("disabled"));
        prefs().edit().putString("authToken", AppRun.TOKEN).commit();
        service.loggedIn();
        assertFalse(devices.getMyDevices().getJSONObject(0).getBoolean("disabled"));

        service.pauseService();
        run.idle();
        assertFalse(service.getDiscoveryInfo().getBoolean("scanning"));
        service.resumeService();
        run.idle();
        assertTrue(service.getDiscoveryInfo().getBoolean("scanning"));

        // log files are named by the second
        File logs = new File(run.app.getFilesDir(), "logs");
        int logCount = logs.list().length;
        // Log files are named to the second, so waiting over a second lets the push start a new
        // file instead of reusing the current one.
        Thread.sleep(1100);
        run.app.wakeupFromPush();
        service.pauseService();
        assertEquals(logCount + 1, logs.list().length);

        // A cancelled answer leaves PermissionsDone false; only RESULT_OK stores it in
        // preferences.
        service.askedForPermission(Activity.RESULT_CANCELED);
        assertFalse(service.getPermissionsDone());
        service.askedForPermission(Activity.RESULT_OK);
        assertTrue(prefs().getBoolean("PermissionsDone", false));
    }
}
