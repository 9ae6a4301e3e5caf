/*
 * Persists drives and their samples in two SQLite tables and rebuilds them as DriveItem and
 * SampleItem objects. open must run before any other method, because every query goes through the
 * database handle it sets. Drive rows are written from DriveItem getters by driveValues and read
 * back by readDrive. Closing runs in one transaction that collects the user-less drives, sets the
 * end time, then deletes those drives with their samples. Samples point to their drive through the
 * indexed drive id column.
 */
package org.brineto.enerfy.obd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SQLite store of drives (DriveItem, one row a chunk) and their samples (SampleItem). A drive
 * with no end time is open; the service keeps at most one open. Closed drives wait for upload
 * and are removed after it. A drive closed without a user id was never valid and is deleted with
 * its samples when it is closed. Times are stored as milliseconds since 1970.
 */
public class VehicleDbAdapter {

    private static final String TAG = "VehicleDbAdapter";
    private static final String DATABASE_NAME = "vehicle.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DRIVES = "drives";
    private static final String TABLE_SAMPLES = "samples";

    private static final String KEY_ID = "_id";
    private static final String KEY_DRIVE_START_TIME = "drive_start_time";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_MODE = "device_mode";
    private static final String KEY_FINAL_CHUNK = "final_chunk";
    private static final String KEY_VIN = "vin";
    private static final String KEY_SERIAL_NO = "serial_no";
    private static final String KEY_BOX_REMOVED = "box_removed";
    private static final String KEY_TIME_SINCE_STARTUP = "time_since_startup";
    private static final String KEY_PID = "pid";
    private static final String KEY_INIT_PID = "init_pid";
    private static final String KEY_INIT_PID_VALUE = "init_pid_value";

    private static final String KEY_DRIVE_ID = "drive_id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_BEARING = "bearing";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_GPS_SPEED = "gps_speed";
    /**
     * These column names are paired by index with SampleItem.getMotionValues and with the
     * constructor's acc and rot arguments in insertSample and getSamples, so this order must match
     * both.
     */
    private static final String[] KEY_MOTION = {"acc_x", "acc_y", "acc_z", "rot_x", "rot_y", "rot_z"};

    private final DatabaseHelper mDbHelper;
    /**
     * Set only by open; until then it is null and every query method would fail.
     */
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The fixed columns come first; the loop below then adds three text columns per PID
            // slot, so slot 0 gives pid0, init_pid0 and init_pid_value0.
            StringBuilder drives = new StringBuilder("CREATE TABLE " + TABLE_DRIVES + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DRIVE_START_TIME + " INTEGER, "
                    + KEY_START_TIME + " INTEGER, "
                    + KEY_END_TIME + " INTEGER, "
                    + KEY_USER_ID + " INTEGER, "
                    + KEY_DEVICE_MODE + " INTEGER, "
                    + KEY_FINAL_CHUNK + " INTEGER, "
                    + KEY_VIN + " TEXT, "
                    + KEY_SERIAL_NO + " TEXT, "
                    + KEY_BOX_REMOVED + " INTEGER, "
                    + KEY_TIME_SINCE_STARTUP + " REAL");
            for (int i = 0; i < DriveItem.PID_SLOTS; i++) {
                drives.append(", ").append(KEY_PID).append(i).append(" TEXT");
                drives.append(", ").append(KEY_INIT_PID).append(i).append(" TEXT");
                drives.append(", ").append(KEY_INIT_PID_VALUE).append(i).append(" TEXT");
            }
            drives.append(")");
            db.execSQL(drives.toString());

            StringBuilder samples = new StringBuilder("CREATE TABLE " + TABLE_SAMPLES + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DRIVE_ID + " INTEGER, "
                    + KEY_TIMESTAMP + " INTEGER, "
                    + KEY_TIME_SINCE_STARTUP + " REAL, "
                    + KEY_ALTITUDE + " REAL, "
                    + KEY_BEARING + " REAL, "
                    + KEY_LATITUDE + " REAL, "
                    + KEY_LONGITUDE + " REAL, "
                    + KEY_GPS_SPEED + " REAL");
            for (String key : KEY_MOTION) {
                samples.append(", ").append(key).append(" REAL");
            }
            // Adds one nullable integer column per SampleItem PID slot, pid0 to pid9 for PID_SLOTS
            // of 10, read and written by the same index in insertSample and getSamples.
            for (int i = 0; i < SampleItem.PID_SLOTS; i++) {
                samples.append(", ").append(KEY_PID).append(i).append(" INTEGER");
            }
            samples.append(")");
            db.execSQL(samples.toString());
            // getSamples and deleteDrive both filter samples by drive id, and this index serves
            // those lookups.
            db.execSQL("CREATE INDEX samples_drive ON " + TABLE_SAMPLES + " (" + KEY_DRIVE_ID + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public VehicleDbAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    public void open() {
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Stores a new drive and gives it its row id.
     */
    public void insertDrive(DriveItem drive) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The value is
        // narrowed to int and kept on the item, so later updateDrive and removeDrive calls address
        // this row.
        long id = mDb.insert(TABLE_DRIVES, null, driveValues(drive));
        drive.setId((int) id);
    }

    public void updateDrive(DriveItem drive) {
        // Every column is rewritten from the item and matched by its id, so a field that is null
        // in the item becomes NULL in the row.
        mDb.update(TABLE_DRIVES, driveValues(drive), KEY_ID + " = ?",
                new String[] {String.valueOf(drive.getId())});
    }

    /**
     * Closes the open drive: end time now, final chunk as given.
     */
    public void endDrives(Date now, boolean finalChunk) {
        // The condition matches every row without an end time, so all open drives are closed, not
        // just the newest. The empty argument array fits a condition that has no placeholders.
        closeDrives(now, finalChunk, KEY_END_TIME + " IS NULL", new String[0]);
    }

    /**
     * Closes the open drives that started more than the given minutes before now.
     */
    public void endDrives(Date now, int minutes, boolean finalChunk) {
        // For example, minutes 30 at now = 1,000,000,000 ms gives before = 998,200,000, and an
        // open drive that started earlier than that is closed. The long literal keeps the product
        // in long arithmetic so a large minute count does not wrap.
        long before = now.getTime() - minutes * 60000L;
        closeDrives(now, finalChunk, KEY_END_TIME + " IS NULL AND " + KEY_START_TIME + " < ?",
                new String[] {String.valueOf(before)});
    }

    private void closeDrives(Date now, boolean finalChunk, String where, String[] whereArgs) {
        ContentValues values = new ContentValues();
        // Only the end time and the final chunk flag change; the other columns keep their stored
        // values.
        values.put(KEY_END_TIME, now.getTime());
        values.put(KEY_FINAL_CHUNK, finalChunk ? 1 : 0);
        // If any step throws, endTransaction runs without setTransactionSuccessful and rolls back,
        // so no drive is left closed while its invalid rows remain.
        mDb.beginTransaction();
        try {
            List<Integer> invalid = new ArrayList<>();
            // The user-less ids must be read before the update. Once the end time is set, the
            // caller's end-time-is-null condition no longer matches those rows.
            Cursor cursor = mDb.query(TABLE_DRIVES, new String[] {KEY_ID}, where + " AND " + KEY_USER_ID + " IS NULL",
                    whereArgs, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    invalid.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
            // The count includes the invalid drives, because they are closed here before being
            // deleted.
            int closed = mDb.update(TABLE_DRIVES, values, where, whereArgs);
            for (int id : invalid) {
                // deleteDrive runs inside this transaction, so its deletes commit or roll back
                // together with the update.
                deleteDrive(id);
            }
            mDb.setTransactionSuccessful();
            // Logs only when at least one drive was closed.
            if (closed > 0) {
                Log.d(TAG, String.format("Closed %d drives, deleted %d invalid", closed, invalid.size()));
            }
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * The open drive, or null when there is none.
     */
    public DriveItem findCurrentDrive() {
        // Ordering by id descending with a limit of 1 picks the most recently inserted row when
        // more than one has no end time.
        Cursor cursor = mDb.query(TABLE_DRIVES, null, KEY_END_TIME + " IS NULL", null, null, null,
                KEY_ID + " DESC", "1");
        try {
            return cursor.moveToFirst() ? readDrive(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The number of closed drives.
     */
    public int getDrivesCount() {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // count, which is 0 on an empty table.
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_DRIVES + " WHERE " + KEY_END_TIME + " IS NOT NULL", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The closed drives, oldest start first.
     */
    public List<DriveItem> getFinishedDrives() {
        List<DriveItem> drives = new ArrayList<>();
        // Drives with the same start time fall back to row id, that is insert order. For example,
        // two drives starting at the same millisecond come back in the order they were stored.
        Cursor cursor = mDb.query(TABLE_DRIVES, null, KEY_END_TIME + " IS NOT NULL", null, null, null,
                KEY_START_TIME + " ASC, " + KEY_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                drives.add(readDrive(cursor));
            }
        } finally {
            cursor.close();
        }
        return drives;
    }

    /**
     * Deletes the drive and its samples.
     */
    public void removeDrive(int driveId) {
        // The transaction keeps the two deletes together: either the samples and the drive row
        // both go, or neither does.
        mDb.beginTransaction();
        try {
            deleteDrive(driveId);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void deleteDrive(int driveId) {
        String[] args = new String[] {String.valueOf(driveId)};
        // Samples are deleted first and explicitly, because the schema has no foreign key that
        // would remove them with their drive.
        mDb.delete(TABLE_SAMPLES, KEY_DRIVE_ID + " = ?", args);
        mDb.delete(TABLE_DRIVES, KEY_ID + " = ?", args);
    }

    /**
     * Stores the sample under its drive id and returns the new row id.
     */
    public long insertSample(SampleItem sample) {
        ContentValues values = new ContentValues();
        // The drive id comes from the item. setDriveId must run before this call, or the sample is
        // stored under the int default 0.
        values.put(KEY_DRIVE_ID, sample.getDriveId());
        values.put(KEY_TIMESTAMP, sample.getTimestamp().getTime());
        values.put(KEY_TIME_SINCE_STARTUP, sample.getTimeSinceStartup());
        values.put(KEY_ALTITUDE, sample.getAltitude());
        values.put(KEY_BEARING, sample.getBearing());
        values.put(KEY_LATITUDE, sample.getGpsLatitude());
        values.put(KEY_LONGITUDE, sample.getGpsLongitude());
        // Stores the unrounded km/h value rather than getGpsSpeed's whole number, so getSamples
        // gives back the exact speed.
        values.put(KEY_GPS_SPEED, sample.getGpsSpeedKmh());
        Double[] motion = sample.getMotionValues();
        for (int i = 0; i < KEY_MOTION.length; i++) {
            values.put(KEY_MOTION[i], motion[i]);
        }
        for (int i = 0; i < SampleItem.PID_SLOTS; i++) {
            // ContentValues.put with a null Integer stores NULL, so empty PID slots stay empty in
            // the row.
            values.put(KEY_PID + i, sample.getPidValue(i));
        }
        return mDb.insert(TABLE_SAMPLES, null, values);
    }

    /**
     * The samples of a drive, oldest first.
     */
    List<SampleItem> getSamples(int driveId) {
        List<SampleItem> samples = new ArrayList<>();
        // Row id order is insert order, which gives the oldest-first result.
        Cursor c = mDb.query(TABLE_SAMPLES, null, KEY_DRIVE_ID + " = ?", new String[] {String.valueOf(driveId)},
                null, null, KEY_ID + " ASC");
        try {
            while (c.moveToNext()) {
                Double[] motion = new Double[KEY_MOTION.length];
                for (int i = 0; i < KEY_MOTION.length; i++) {
                    motion[i] = getDouble(c, KEY_MOTION[i]);
                }
                // The SampleItem constructor stamps time since startup from the current clock. The
                // stored value therefore has to be put back with setTimeSinceStartup right after
                // construction.
                SampleItem sample = new SampleItem(c.getInt(c.getColumnIndexOrThrow(KEY_ID)),
                        new Date(c.getLong(c.getColumnIndexOrThrow(KEY_TIMESTAMP))),
                        getDouble(c, KEY_ALTITUDE), getDouble(c, KEY_BEARING),
                        getDouble(c, KEY_LATITUDE), getDouble(c, KEY_LONGITUDE), getDouble(c, KEY_GPS_SPEED),
                        motion[0], motion[1], motion[2], motion[3], motion[4], motion[5]);
                sample.setDriveId(driveId);
                sample.setTimeSinceStartup(c.getDouble(c.getColumnIndexOrThrow(KEY_TIME_SINCE_STARTUP)));
                for (int i = 0; i < SampleItem.PID_SLOTS; i++) {
                    // getInteger turns NULL columns back into null rather than 0, so a PID that
                    // was never read stays missing.
                    sample.setPidValue(getInteger(c, KEY_PID + i), i);
                }
                samples.add(sample);
            }
        } finally {
            c.close();
        }
        return samples;
    }

    private static ContentValues driveValues(DriveItem drive) {
        ContentValues values = new ContentValues();
        // millis maps a null date to NULL. An open drive's end time therefore stays NULL, which
        // findCurrentDrive, getDrivesCount and the close methods test for.
        values.put(KEY_DRIVE_START_TIME, millis(drive.getDriveStartTime()));
        values.put(KEY_START_TIME, millis(drive.getStartTime()));
        values.put(KEY_END_TIME, millis(drive.getEndTime()));
        values.put(KEY_USER_ID, drive.getUserId());
        values.put(KEY_DEVICE_MODE, drive.getDeviceMode());
        values.put(KEY_FINAL_CHUNK, drive.getFinalChunk() ? 1 : 0);
        values.put(KEY_VIN, drive.getVin());
        values.put(KEY_SERIAL_NO, drive.getSerialNo());
        values.put(KEY_BOX_REMOVED, drive.getBoxRemoved() ? 1 : 0);
        values.put(KEY_TIME_SINCE_STARTUP, drive.getTimeSinceStartup());
        for (int i = 0; i < DriveItem.PID_SLOTS; i++) {
            values.put(KEY_PID + i, drive.getPid(i));
            values.put(KEY_INIT_PID + i, drive.getInitPid(i));
            values.put(KEY_INIT_PID_VALUE + i, drive.getInitPidValue(i));
        }
        return values;
    }

    private static DriveItem readDrive(Cursor c) {
        // The end time is read as nullable so that an open drive gets a null end Date instead of
        // one built from a NULL column.
        Long endTime = getLong(c, KEY_END_TIME);
        DriveItem drive = new DriveItem(
                new Date(c.getLong(c.getColumnIndexOrThrow(KEY_DRIVE_START_TIME))),
                new Date(c.getLong(c.getColumnIndexOrThrow(KEY_START_TIME))),
                getInteger(c, KEY_USER_ID),
                c.getInt(c.getColumnIndexOrThrow(KEY_DEVICE_MODE)),
                c.getInt(c.getColumnIndexOrThrow(KEY_FINAL_CHUNK)) != 0,
                endTime != null ? new Date(endTime) : null,
                c.getString(c.getColumnIndexOrThrow(KEY_VIN)),
                c.getString(c.getColumnIndexOrThrow(KEY_SERIAL_NO)),
                c.getInt(c.getColumnIndexOrThrow(KEY_BOX_REMOVED)) != 0);
        // The id and time since startup are not constructor arguments, so they are set after
        // construction.
        drive.setId(c.getInt(c.getColumnIndexOrThrow(KEY_ID)));
        drive.setTimeSinceStartup(c.getDouble(c.getColumnIndexOrThrow(KEY_TIME_SINCE_STARTUP)));
        for (int i = 0; i < DriveItem.PID_SLOTS; i++) {
            drive.setPid(c.getString(c.getColumnIndexOrThrow(KEY_PID + i)), i);
            drive.setInitPid(c.getString(c.getColumnIndexOrThrow(KEY_INIT_PID + i)), i);
            drive.setInitPidValue(c.getString(c.getColumnIndexOrThrow(KEY_INIT_PID_VALUE + i)), i);
        }
        return drive;
    }

    private static Long millis(Date date) {
        return date != null ? date.getTime() : null;
    }

    private static Integer getInteger(Cursor c, String column) {
        int ix = c.getColumnIndexOrThrow(column);
        // isNull is checked first because getInt cannot return null for a NULL column; the three
        // helpers share this pattern for their types.
        return c.isNull(ix) ? null : c.getInt(ix);
    }

    private static Long getLong(Cursor c, String column) {
        int ix = c.getColumnIndexOrThrow(column);
        return c.isNull(ix) ? null : c.getLong(ix);
    }

    private static Double getDouble(Cursor c, String column) {
        int ix = c.getColumnIndexOrThrow(column);
        return c.isNull(ix) ? null : c.getDouble(ix);
    }
}

