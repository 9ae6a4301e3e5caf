/*
 * Writes one finished drive with a single sample to a version 4 text file and checks the header
 * lines and the tab-separated sample row.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/**
 * The drive row comes from VehicleDbAdapterTest.insertValidDrive, so the userId line reflects that
 * helper's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DriveItemTest {

    @Test
    public void writeToFileVer4WritesTheDriveAndItsSamples() throws Exception {
        VehicleDbAdapter db = new VehicleDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Date start = new Date(1700000000000L);
        DriveItem drive = VehicleDbAdapterTest.insertValidDrive(db, start);
        // The PID goes into slot 0 and is saved with updateDrive before the file is written.
        drive.setPid("010C", 0);
        db.updateDrive(drive);
        // The positional values land in the sample row: 59.5 in column 2 and 36.0 in column 6,
        // with the null arguments written as empty columns.
        SampleItem sample = new SampleItem(0, new Date(1700000001000L), null, null, 59.5, 18.25, 36.0,
                null, null, null, null, null, null);
        sample.setPidValue(1726, SampleItem.PID_SLOT_RPM);
        sample.setDriveId(drive.getId());
        db.insertSample(sample);
        // Ending the drives at 1700000002000 sets the endTime header and moves the drive into the
        // finished list read back below.
        db.endDrives(new Date(1700000002000L), true);

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive.txt");
        db.getFinishedDrives().get(0).writeToFileVer4(file.getPath(), db);
        db.close();

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("version\t4", lines.get(0));
        assertEquals("startTime\t1700000000000", lines.get(3));
        assertEquals("endTime\t1700000002000", lines.get(4));
        assertEquals("userId\t7", lines.get(5));
        assertEquals("finalChunk\t1", lines.get(7));
        // The PID line holds ten slot columns: 010C in the first and nine empty ones, each after
        // its tab.
        assertEquals("pids\t010C\t\t\t\t\t\t\t\t\t", lines.get(12));
        assertEquals("samples\t1", lines.get(15));
        // The limit of -1 keeps trailing empty strings, so all 23 columns are counted even when
        // the last ones are blank.
        String[] fields = lines.get(16).split("\t", -1);
        assertEquals(23, fields.length);
        assertEquals("1700000001000", fields[0]);
        assertEquals("59.5", fields[2]);
        assertEquals("36.0", fields[6]);
        // The RPM value sits in column 13; column 14, with no value, is written empty rather than
        // left out.
        assertEquals("1726", fields[13]);
        assertEquals("", fields[14]);
    }
}
