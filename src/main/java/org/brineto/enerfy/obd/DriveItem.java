package org.brineto.enerfy.obd;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * One drive chunk as stored in VehicleDbAdapter. A drive is cut into chunks; every chunk keeps the
 * start of the whole drive (driveStartTime) beside its own start, and the last one has finalChunk
 * set. The end time is null while the chunk is open. A null user id means the drive is not valid
 * (yet). Up to ten head PIDs (as "MMPP" hex, e.g. "010C") and ten pre-init PIDs with their values
 * go with it.
 */
public class DriveItem {

    public static final int PID_SLOTS = 10;

    private int mId;
    private Date mDriveStartTime;
    private Date mStartTime;
    private Date mEndTime;
    private Integer mUserId;
    private int mDeviceMode;
    private boolean mFinalChunk;
    private String mVin;
    private String mSerialNo;
    private boolean mBoxRemoved;
    private double mTimeSinceStartup;
    private final String[] mPids = new String[PID_SLOTS];
    private final String[] mInitPids = new String[PID_SLOTS];
    private final String[] mInitPidValues = new String[PID_SLOTS];

    public DriveItem(Date driveStartTime, Date startTime, Integer userId, int deviceMode, boolean finalChunk,
                     Date endTime, String vin, String serialNo, boolean boxRemoved) {
        mDriveStartTime = driveStartTime;
        mStartTime = startTime;
        mUserId = userId;
        mDeviceMode = deviceMode;
        mFinalChunk = finalChunk;
        mEndTime = endTime;
        mVin = vin;
        mSerialNo = serialNo;
        mBoxRemoved = boxRemoved;
        mTimeSinceStartup = SystemClock.elapsedRealtime() / 1000.0;
    }

    /**
     * The database row id, 0 until inserted.
     */
    public int getId() {
        return mId;
    }

    void setId(int id) {
        mId = id;
    }

    public Date getDriveStartTime() {
        return mDriveStartTime;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(Integer userId) {
        mUserId = userId;
    }

    public int getDeviceMode() {
        return mDeviceMode;
    }

    public void setDeviceMode(int deviceMode) {
        mDeviceMode = deviceMode;
    }

    public boolean getFinalChunk() {
        return mFinalChunk;
    }

    public void setFinalChunk(boolean finalChunk) {
        mFinalChunk = finalChunk;
    }

    String getVin() {
        return mVin;
    }

    public void setVin(String vin) {
        mVin = vin;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    boolean getBoxRemoved() {
        return mBoxRemoved;
    }

    public void setBoxRemoved(boolean boxRemoved) {
        mBoxRemoved = boxRemoved;
    }

    /**
     * Seconds since boot when the chunk was made.
     */
    public double getTimeSinceStartup() {
        return mTimeSinceStartup;
    }

    void setTimeSinceStartup(double timeSinceStartup) {
        mTimeSinceStartup = timeSinceStartup;
    }

    String getPid(int slot) {
        return mPids[slot];
    }

    public void setPid(String pid, int slot) {
        mPids[slot] = pid;
    }

    String getInitPid(int slot) {
        return mInitPids[slot];
    }

    public void setInitPid(String pid, int slot) {
        mInitPids[slot] = pid;
    }

    String getInitPidValue(int slot) {
        return mInitPidValues[slot];
    }

    public void setInitPidValue(String value, int slot) {
        mInitPidValues[slot] = value;
    }

    /**
     * Writes the drive and all its samples (read from db) to fileName in the "version 4" text
     * format, UTF-8, one record a line ending in "\n", fields separated by a tab, an empty field
     * for null, times as milliseconds since 1970 (UTC), booleans as 0/1:
     *
     * <pre>
     * version          4
     * driveId          row id
     * driveStartTime   start of the whole drive
     * startTime        start of this chunk
     * endTime          end of this chunk
     * userId           empty when the drive is not valid
     * deviceMode       OBDService.DeviceMode ordinal
     * finalChunk       1 for the last chunk of a drive
     * vin
     * serialNo
     * boxRemoved
     * timeSinceStartup seconds since boot at the chunk start
     * pids             10 fields: head PIDs as "MMPP" hex, slot order
     * initPids         10 fields: pre-init PIDs as "MMPP" hex
     * initPidValues    10 fields: their values
     * samples          count of the sample lines that follow
     * </pre>
     *
     * then one line per sample, oldest first, with the fields: timestamp, timeSinceStartup,
     * latitude, longitude, altitude, bearing, gpsSpeed (km/h), accX, accY, accZ, rotX, rotY, rotZ,
     * and the 10 PID values in slot order.
     */
    public void writeToFileVer4(String fileName, VehicleDbAdapter db) throws IOException {
        List<SampleItem> samples = db.getSamples(mId);
        Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
        try {
            writeLine(writer, "version", 4);
            writeLine(writer, "driveId", mId);
            writeLine(writer, "driveStartTime", millis(mDriveStartTime));
            writeLine(writer, "startTime", millis(mStartTime));
            writeLine(writer, "endTime", millis(mEndTime));
            writeLine(writer, "userId", mUserId);
            writeLine(writer, "deviceMode", mDeviceMode);
            writeLine(writer, "finalChunk", mFinalChunk ? 1 : 0);
            writeLine(writer, "vin", mVin);
            writeLine(writer, "serialNo", mSerialNo);
            writeLine(writer, "boxRemoved", mBoxRemoved ? 1 : 0);
            writeLine(writer, "timeSinceStartup", mTimeSinceStartup);
            writeLine(writer, "pids", (Object[]) mPids);
            writeLine(writer, "initPids", (Object[]) mInitPids);
            writeLine(writer, "initPidValues", (Object[]) mInitPidValues);
            writeLine(writer, "samples", samples.size());
            for (SampleItem sample : samples) {
                Double[] motion = sample.getMotionValues();
                Object[] fields = new Object[6 + motion.length + SampleItem.PID_SLOTS];
                int ix = 0;
                fields[ix++] = sample.getTimeSinceStartup();
                fields[ix++] = sample.getGpsLatitude();
                fields[ix++] = sample.getGpsLongitude();
                fields[ix++] = sample.getAltitude();
                fields[ix++] = sample.getBearing();
                fields[ix++] = sample.getGpsSpeedKmh();
                for (Double value : motion) {
                    fields[ix++] = value;
                }
                for (int slot = 0; slot < SampleItem.PID_SLOTS; slot++) {
                    fields[ix++] = sample.getPidValue(slot);
                }
                writeLine(writer, millis(sample.getTimestamp()), fields);
            }
        } finally {
            writer.close();
        }
    }

    private static Long millis(Date date) {
        return date != null ? date.getTime() : null;
    }

    private static void writeLine(Writer writer, Object first, Object... fields) throws IOException {
        StringBuilder line = new StringBuilder();
        line.append(first != null ? first : "");
        for (Object field : fields) {
            line.append('\t');
            if (field != null) {
                line.append(field);
            }
        }
        line.append('\n');
        writer.write(line.toString());
    }
}
