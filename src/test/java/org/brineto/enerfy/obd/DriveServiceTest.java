/*
 * Runs DriveService against a local BackendServer on the port taken from the app's backend URL,
 * using the database and DriveItem to build real upload files. setUp writes the obd.json the
 * server serves, registers one user under TOKEN and opens the database; tearDown closes both.
 * writeDrive turns speed and RPM arrays into a drive file with one sample a second. statusOf turns
 * an expected WebServiceException into its status code so error cases can be compared.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import org.brineto.enerfy.AppRun;
import org.brineto.enerfy.stubs.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** DriveService against the backend replacement on the port of R.string.backend_url. */
@RunWith(RobolectricTestRunner.class)
public class DriveServiceTest {
    /**
     * Only this token maps to a user (id 7) on the server; any other token gets 401.
     */
    private static final String TOKEN = "token-7";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Context mContext;
    private BackendServer mServer;
    private File mObdJson;
    private VehicleDbAdapter mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mObdJson = mTemp.newFile("obd.json");
        // The server serves this content back, and obdDownloadsLandInFilesOr404 compares the
        // download against it.
        Files.write(mObdJson.toPath(), "{\"computers\":[]}".getBytes(StandardCharsets.UTF_8));
        // 12 per km, usage alarm above 0.5, division alarm when over 50 % of the samples exceed 100 km/h
        mServer = new BackendServer(AppRun.backendPort(mContext), mTemp.newFolder("backend"),
                Collections.singletonMap(TOKEN, new BackendServer.User(7, 12.0, 0.5, 100, 50.0)),
                mObdJson, null);
        mServer.start();
        mDb = new VehicleDbAdapter(mContext);
        mDb.open();
    }

    @After
    public void tearDown() {
        // If setUp failed before the database was opened, mDb is still null.
        if (mDb != null) {
            mDb.close();
        }
        mServer.stop();
    }

    /** A drive chunk written by DriveItem.writeToFileVer4, one sample a second. */
    private String writeDrive(String serialNo, Date driveStart, boolean finalChunk, int[] speeds, Integer[] rpms)
            throws Exception {
        // User id 7 matches the server's user for TOKEN.
        DriveItem drive = new DriveItem(driveStart, driveStart, 7, 0, finalChunk, null, null, serialNo, false);
        drive.setPid("010C", SampleItem.PID_SLOT_RPM);
        drive.setPid("010D", SampleItem.PID_SLOT_SPEED);
        mDb.insertDrive(drive);
        for (int i = 0; i < speeds.length; i++) {
            // Sample i is stamped i seconds after the start, which fixes the durations used in the
            // cost checks.
            SampleItem sample = new SampleItem(0, new Date(driveStart.getTime() + i * 1000L), null, null,
                    null, null, null, null, null, null, null, null, null);
            sample.setDriveId(drive.getId());
            sample.setPidValue(speeds[i], SampleItem.PID_SLOT_SPEED);
            // The RPM array may hold null, as the upload test passes one.
            sample.setPidValue(rpms[i], SampleItem.PID_SLOT_RPM);
            mDb.insertSample(sample);
        }
        // Each call gets a fresh file name, so several chunks in one test don't overwrite each
        // other.
        File file = mTemp.newFile();
        drive.writeToFileVer4(file.getAbsolutePath(), mDb);
        return file.getAbsolutePath();
    }

    /**
     * Returns the status code of the expected WebServiceException; any other exception becomes an
     * AssertionError, and a normal return fails the test.
     */
    private static int statusOf(ThrowingCall call) {
        try {
            call.run();
        } catch (WebServiceException e) {
            return e.getStatusCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no WebServiceException");
        // Unreachable, but the compiler needs a return after fail.
        return -1;
    }

    /**
     * Unlike Runnable this lets lambdas throw checked exceptions, which the service calls declare.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void uploadThenLastPartialFollowsUserSettings() throws Exception {
        DriveService service = new DriveService(mContext, TOKEN);
        String file = writeDrive("SN1", new Date(1700000000000L), false,
                new int[] {90, 150, 150}, new Integer[] {2000, 3000, null});
        final List<Integer> progress = new ArrayList<>();
        service.uploadFile(file, new Date(1700000000000L), false, new DriveService.UploadCallback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
        // Progress must start at 0 and end at 100; the values in between are not checked.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));

        JSONObject partial = service.getLastPartial("SN1");
        assertEquals(3, partial.getInt("samples"));
        // 150 km/h for 2 s = 0.0833 km at 12 per km
        assertEquals(1.0, partial.getDouble("insuranceCost"), 0.001);
        assertEquals(66.667, partial.getDouble("enerfys"), 0.001);
        assertEquals(66.667, partial.getDouble("enerfyTech"), 0.001);
        // Both thresholds are crossed here: a cost of 1.0 is above 0.5, and 2 of 3 samples (66.7
        // %) exceed 100 km/h, more than 50 %.
        assertEquals(3, partial.getInt("alarm"));
    }

    @Test
    public void unknownTokenGets401() {
        final DriveService service = new DriveService(mContext, "nobody");
        assertEquals(401, statusOf(() -> service.getLastPartial("SN1")));
    }

    @Test
    public void externalDrivePartialUntilFinalChunk() throws Exception {
        final DriveService service = new DriveService(mContext, TOKEN);
        final DetectedActivity inVehicle = new DetectedActivity(DetectedActivity.IN_VEHICLE, 90);
        // No drive has been uploaded yet, so there is no partial and the server answers 404.
        assertEquals(404, statusOf(() -> service.getLastPartial2(inVehicle, true)));

        Date start = new Date(1700000000000L);
        // The empty serial matches the external-drive lookup below, which takes no serial at all.
        service.uploadFile(writeDrive("", start, false, new int[] {50, 50}, new Integer[] {1500, 1500}),
                start, false, percent -> { });
        assertEquals(2, service.getLastPartial2(inVehicle, true).getInt("samples"));

        service.uploadFile(writeDrive("", start, true, new int[] {40}, new Integer[] {1200}),
                start, true, percent -> { });
        // Uploading the final chunk ends the drive, so the partial is gone again.
        assertEquals(404, statusOf(() -> service.getLastPartial2(inVehicle, true)));
    }

    @Test
    public void travelDataRoundTrip() throws Exception {
        DriveService service = new DriveService(mContext, TOKEN);
        // A serial with no stored travel data reads as 0.
        assertEquals(0, service.getTravelData("SN1"));
        service.postTravelData("SN1", new JSONArray("[{\"travelId\":5},{\"travelId\":6}]"));
        // After ids 5 and 6 are posted SN1 answers 6, while SN2 stays at 0, so data is kept per
        // serial.
        assertEquals(6, service.getTravelData("SN1"));
        assertEquals(0, service.getTravelData("SN2"));
    }

    @Test
    public void obdDownloadsLandInFilesOr404() throws Exception {
        final DriveService service = new DriveService(mContext, TOKEN);
        File json = new File(mContext.getFilesDir(), "json/obd.json");
        // The target folder must exist before the download writes into it.
        json.getParentFile().mkdirs();
        service.loadObdExecToFile(json.getAbsolutePath());
        assertEquals("{\"computers\":[]}", new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));

        final File bin = new File(mContext.getFilesDir(), "iOBD2.bin");
        assertEquals(404, statusOf(() -> service.loadObd2FirmwareToFile(bin.getAbsolutePath())));
        // A failed firmware download leaves no file behind.
        assertFalse(bin.exists());
    }

    @Test
    public void deviceReachesServerAndServerDownGivesStatus0() throws Exception {
        final DriveService service = new DriveService(mContext, TOKEN);
        service.updateDeviceItem(3);
        // The server keeps the device under the user's own folder, which shows the token was
        // resolved to user 7.
        File stored = new File(mServer.getUserDir(7), "device.json");
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)).getInt("deviceId"));

        mServer.stop();
        // With the server stopped there is no HTTP response, and the exception carries status 0.
        assertEquals(0, statusOf(() -> service.updateDeviceItem(4)));
    }
}
