/*
 * Checks VehicleDbAdapter's drive and sample tables under Robolectric: an open drive is found by
 * findCurrentDrive, endDrives closes open drives (all, or those older than a number of minutes)
 * and deletes one without a user, finished drives come oldest first and removeDrive also deletes
 * the drive's samples. Each test opens its own adapter in setUp and closes it in tearDown.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VehicleDbAdapterTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000L;
    /**
     * JUnit builds a new instance for each test, so each test has its own mNow.
     */
    private final Date mNow = new Date();
    private VehicleDbAdapter mDb;

    @Before
    public void setUp() {
        mDb = new VehicleDbAdapter(RuntimeEnvironment.getApplication());
        mDb.open();
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    /**
     * Gives the drive user 7 after inserting it, because endDrives deletes a closed drive that has
     * no user.
     */
    static DriveItem insertValidDrive(VehicleDbAdapter db, Date start) {
        DriveItem drive = new DriveItem(start, start, null, 0, false, null, "", "", false);
        db.insertDrive(drive);
        drive.setUserId(7);
        db.updateDrive(drive);
        return drive;
    }

    @Test
    public void openDriveIsFoundWithItsFieldsAndEndDrivesClosesIt() {
        DriveItem drive = insertValidDrive(mDb, new Date(mNow.getTime() - 5 * MINUTE));
        drive.setDeviceMode(2);
        drive.setVin("VIN1");
        drive.setPid("010C", 0);
        drive.setInitPidValue("BE1FA813", 0);
        mDb.updateDrive(drive);

        DriveItem current = mDb.findCurrentDrive();
        assertEquals(drive.getId(), current.getId());
        assertEquals(Integer.valueOf(7), current.getUserId());
        assertEquals(2, current.getDeviceMode());
        assertEquals("VIN1", current.getVin());
        assertEquals("010C", current.getPid(0));
        assertEquals("BE1FA813", current.getInitPidValue(0));
        // getDrivesCount counts only finished drives: 0 while this one is open, 1 after endDrives.
        assertEquals(0, mDb.getDrivesCount());

        // Closing sets the end time to the given date and the final-chunk flag to the given
        // boolean.
        mDb.endDrives(mNow, true);
        assertNull(mDb.findCurrentDrive());
        assertEquals(1, mDb.getDrivesCount());
        DriveItem finished = mDb.getFinishedDrives().get(0);
        assertEquals(mNow, finished.getEndTime());
        assertTrue(finished.getFinalChunk());
    }

    @Test
    public void endDrivesWithMinutesClosesOnlyOlderDrives() {
        insertValidDrive(mDb, new Date(mNow.getTime() - 5 * MINUTE));
        // With a 60 minute limit the drive, 5 minutes before mNow, is too recent; at mNow plus 61
        // minutes it lies 66 minutes back and is closed.
        mDb.endDrives(mNow, 60, true);
        assertNotNull(mDb.findCurrentDrive());

        mDb.endDrives(new Date(mNow.getTime() + 61 * MINUTE), 60, true);
        assertNull(mDb.findCurrentDrive());
        assertEquals(1, mDb.getDrivesCount());
    }

    @Test
    public void driveClosedWithoutUserIsDeleted() {
        mDb.insertDrive(new DriveItem(mNow, mNow, null, 0, false, null, "", "", false));
        mDb.endDrives(mNow, true);
        assertEquals(0, mDb.getDrivesCount());
    }

    @Test
    public void finishedDrivesComeOldestFirstAndRemoveDriveDeletesSamples() {
        DriveItem later = insertValidDrive(mDb, new Date(mNow.getTime() - MINUTE));
        mDb.endDrives(mNow, false);
        // Inserted after the other one but starting a minute earlier, so the order below follows
        // start time, not insertion.
        DriveItem earlier = insertValidDrive(mDb, new Date(mNow.getTime() - 2 * MINUTE));
        SampleItem sample = new SampleItem(0, mNow, null, null, null, null, null, null, null, null, null, null, null);
        sample.setDriveId(earlier.getId());
        // insertSample gives a positive id for a stored row.
        assertTrue(mDb.insertSample(sample) > 0);
        mDb.endDrives(mNow, true);

        List<DriveItem> finished = mDb.getFinishedDrives();
        assertEquals(earlier.getId(), finished.get(0).getId());
        assertEquals(later.getId(), finished.get(1).getId());

        mDb.removeDrive(earlier.getId());
        assertEquals(1, mDb.getDrivesCount());
        // The sample of the removed drive goes with it.
        assertEquals(0, mDb.getSamples(earlier.getId()).size());
    }
}
