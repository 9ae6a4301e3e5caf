/*
 * Runs the service through the AppRun rule and checks what its jobs leave behind: settings that
 * outlive the service instance, the OBD execution JSON and its device list, purging of old files,
 * sound and notification alerts, the startup countdown and motion values in vehicle.db. restart()
 * destroys the running instance and builds a new one, so anything asserted after it must come from
 * storage. tick moves the main looper one second per step and drains the worker; waitFor polls
 * wall time and idles once more after success. Alert texts come from the languageTexts preference,
 * which texts writes before the service starts.
 */
package org.brineto.enerfy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.stubs.CarState;
import org.brineto.enerfy.stubs.ClassicDongle;
import org.brineto.enerfy.stubs.ClassicLink;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Settings, OBD execution, purge, alerts, startup countdown and motion through the running service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Rule public AppRun run = new AppRun();

    /** Android recreating the destroyed service. */
    private OBDService restart() {
        run.service.onDestroy();
        // onDestroy runs on the old instance first. The new one gets startCommand with flags 0 and
        // startId 1 and is stored in run.service as well as returned.
        return run.service = Robolectric.buildService(OBDService.class).create().startCommand(0, 1).get();
    }

    private void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            run.idle();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++, run.idle())
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
        // the worker finishes what it was doing when the state changed (a new drive's sensors)
        run.idle();
    }

    private List<Integer> extras(String action, String key) {
        List<Integer> values = new ArrayList<>();
        // -1 stands for a broadcast without the key.
        run.broadcasts(action).forEach(intent -> values.add(intent.getIntExtra(key, -1)));
        return values;
    }

    private String noteText(int id) {
        Notification note = shadowOf(run.app.getSystemService(NotificationManager.class)).getNotification(id);
        // Null when no notification with that id is showing.
        return note == null ? null : note.extras.getString(Notification.EXTRA_TEXT);
    }

    private void texts(String key, String text) throws Exception {
        // Stores a JSON object with just this key, replacing any earlier texts.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putString("languageTexts", new JSONObject().put(key, text).toString()).commit();
    }

    @Test
    public void settersSurviveARestart() {
        OBDService service = run.start();
        // A fixed instant, so equality after the restart is exact to the millisecond.
        Date stop = new Date(1700000000000L);
        service.setDriveDataInterval(600);
        service.setAlarmMaxSpeedValue(90);
        service.setDriverMode(false, 0);
        service.setAlarmDriveNotStartedTime(stop);

        service = restart();
        assertEquals(600, service.getDriveDataInterval());
        assertEquals(90, service.getAlarmMaxSpeedValue());
        assertFalse(service.getDriverMode());
        assertEquals(stop, service.getAlarmDriveNotStartedTime());
    }

    @Test
    public void settingChangedElsewhereReachesTheRunningServiceAfterAGarbageCollection() {
        OBDService service = run.start();
        // Loops until a weakly held probe is cleared, proof that a garbage collection ran.
        // SharedPreferences keeps change listeners only weakly, so the change reaches the service
        // only if its listener is still strongly held.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; )
            System.gc();
        // DDInterval is written from outside the service and read back through
        // getDriveDataInterval.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putInt("DDInterval", 900).commit();
        assertEquals(900, service.getDriveDataInterval());
    }

    @Test
    public void chosenDeviceIsStoredButPhoneOnlyIsNot() {
        OBDService service = run.start();
        assertNull(service.getLastDeviceId());
        service.setDevice(3);
        // -1, the phone-only choice also used by the motion test, leaves the stored id at 3.
        service.setDevice(-1);
        assertEquals(Integer.valueOf(3), service.getLastDeviceId());
        // Device 3 is named OBD2 in the execution.
        assertEquals("OBD2", service.getLastDevice().getDeviceName());
        assertEquals(Integer.valueOf(3), restart().getLastDeviceId());
    }

    @Test
    public void downloadedExecutionReplacesTheBundledOne() throws Exception {
        OBDService service = run.start();
        // The bundled execution yields five device items.
        assertEquals(5, service.getDeviceItems().size());
        JSONObject json = service.loadObdExecutionJson();
        JSONArray computers = json.getJSONArray("computers");
        // Keeps only the first two computers, in swapped order.
        json.put("computers", new JSONArray().put(computers.get(1)).put(computers.get(0)));
        // The restarted service loads files/json/obd.json in place of the bundled execution.
        Files.write(new File(run.app.getFilesDir(), "json/obd.json").toPath(), json.toString().getBytes());
        service.setDevice(1);

        service = restart();
        assertEquals(2, service.loadObdExecutionJson().getJSONArray("computers").length());
        List<DeviceItem> items = service.getDeviceItems();
        assertEquals(2, items.size());
        // The device items follow the file's order, so computer id 2 comes first.
        assertEquals(2, items.get(0).getComputerId());
        assertEquals(1, service.loadObdExecution().getComputers().get(0).getComputerId());
        service.dumpExecution();
        // With no drive running, the dump logs under tag OBDService with "No device connected."
        // and the counts from the downloaded file.
        assertTrue(ShadowLog.getLogsForTag("OBDService").stream().anyMatch(
                log -> log.msg.startsWith("No device connected.") && log.msg.contains("2 computers, 1 heads")));
    }

    @Test
    public void purgeKeepsTheTenNewestLogsAndDrives() throws Exception {
        run.start();
        File logs = new File(run.app.getFilesDir(), "logs"), drives = new File(run.app.getFilesDir(), "drives");
        for (int i = 0; i < 24; i++) {
            // Even i goes to logs and odd i to drives, and i / 2 names the files, so each
            // directory gets old0 to old11 with modification times one minute apart that rise with
            // N. Keeping the ten newest drops old0 and old1 in drives.
            File file = new File(i % 2 == 0 ? logs : drives, "old" + i / 2);
            assertTrue(file.createNewFile() && file.setLastModified(1600000000000L + i * 60000L));
        }
        // One second of service work runs the purge.
        tick(1);
        assertEquals(10, logs.list().length);
        assertEquals(10, drives.list().length);
        assertFalse(new File(drives, "old1").exists());
        assertTrue(new File(drives, "old2").exists());
        // In logs old2 is removed as well, so one of the ten files kept there is not among those
        // made here.
        assertFalse(new File(logs, "old2").exists());
        assertTrue(new File(logs, "old11").exists());
    }

    @Test
    public void connectionSoundThenMaxSpeedAlert() throws Exception {
        // Registers a 1500 ms duration for the connection sound's resource URI so the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + run.app.getPackageName()
                + "/" + R.raw.enerfy_connection), new ShadowMediaPlayer.MediaInfo(1500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        texts("Alert_MaxSpeedText", "Slow down");
        OBDService service = run.start();
        service.setAlarmMaxSpeedEnabled(true);
        // A limit of 100 against a car at 130 exceeds the limit from the first sample.
        service.setAlarmMaxSpeedValue(100);
        new ClassicDongle(new CarState(2500, 130, "1D4GP00R55B123456", "SN-1", "UUID-1", false, null),
                ClassicLink.attach(ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII"))).start();
        service.setDevice(1);
        service.startObd(OBDService.StartObdMode.Default);
        waitFor(() -> !run.broadcasts(OBDService.OBD_SAMPLE_INTENT).isEmpty());
        run.idle();
        assertEquals(R.raw.enerfy_connection, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Right after connecting only the sound has played; notification 3 is not there yet.
        assertNull(noteText(3));

        tick(1);
        // One tick later the max-speed note shows the text from languageTexts, and one alert
        // broadcast goes out.
        assertEquals("Slow down", noteText(3));
        assertEquals(List.of(2), extras(OBDService.ALERT_INFO_INTENT, "noteType"));
    }

    @Test @Config(application = AppRun.ExternalApp.class)
    public void driveNotStartedAlertsOncePerDay() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        texts("Alert_DriveNotStarted", "Start your drive");
        OBDService service = run.start();
        // 86,400,000 ms is one day, so the alarm time is already past.
        service.setAlarmDriveNotStartedTime(new Date(System.currentTimeMillis() - 86400000L));
        LocationManager locations = run.app.getSystemService(LocationManager.class);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Two GPS fixes 0.001° of latitude apart, each followed by worker idling.
            fix.setLatitude(59.3 + i / 1000.0);
            shadowOf(locations).simulateLocation(fix);
            run.idle();
        }
        assertEquals("Start your drive", noteText(6));
        // A single alert broadcast after two fixes: the alert goes out once.
        assertEquals(List.of(5), extras(OBDService.ALERT_INFO_INTENT, "noteType"));
    }

    @Test
    public void startupCountsDownNinetySecondsThenRestarts() {
        OBDService service = run.start();
        service.setDevice(1);
        service.startObd(OBDService.StartObdMode.Default);
        tick(91);
        List<Integer> expected = new ArrayList<>();
        for (int left = 90; left >= -1; left--)
            expected.add(left < 0 ? 90 : left);
        assertEquals(expected, extras(OBDService.OBD_BREAK_INTENT, "SecondsLeft"));
        // Every startup broadcast carries the same rule number, 100.
        assertTrue(extras(OBDService.OBD_BREAK_INTENT, "BreakRule").stream().allMatch(rule -> rule == 100));
    }

    @Test
    public void motionValuesGoIntoStoredSamples() throws Exception {
        SensorManager sensors = run.app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(acc);
        shadowOf(sensors).addSensor(gyro);
        OBDService service = run.start();
        // -1 selects the phone alone, so a drive starts without any dongle.
        service.setDevice(-1);
        service.startObd(OBDService.StartObdMode.Default);
        waitFor(service::isDriveActive);
        float[][] values = {{1, 2, 9}, {3, 4, 10}, {0.5f, -0.5f, 0}};
        for (int i = 0; i < 3; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(i < 2 ? acc : gyro, values[i]).build());
        tick(1);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("vehicle.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT acc_x, acc_y, acc_z, rot_x, rot_y, rot_z FROM samples", null)) {
            assertTrue(c.getCount() == 1 && c.moveToFirst());
            // The two accelerometer events are averaged: (1+3)/2 = 2, (2+4)/2 = 3, (9+10)/2 = 9.5.
            // The single gyroscope event is stored as sent: 0.5, -0.5, 0.
            double[] want = {2, 3, 9.5, 0.5, -0.5, 0};
            for (int i = 0; i < 6; i++)
                assertEquals(want[i], c.getDouble(i), 1e-6);
        }
    }
}
