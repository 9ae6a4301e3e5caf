package org.brineto.enerfy.obd;

import android.os.SystemClock;

import java.util.Date;

/**
 * One sample of a drive: its time (wall clock and seconds since boot), the GPS fix and speed, the
 * motion values and up to ten PID values. The PID slots follow the order of the PID head the
 * protocol polls: slot 0 holds mode 1 pid 0x0C (rpm) and slot 1 mode 1 pid 0x0D (speed).
 */
public class SampleItem {

    public static final int PID_SLOTS = 10;
    public static final int PID_SLOT_RPM = 0;
    public static final int PID_SLOT_SPEED = 1;

    private int mDriveId;
    private Date mTimestamp;
    private double mTimeSinceStartup;
    private Double mAltitude;
    private Double mBearing;
    private Double mGpsLatitude;
    private Double mGpsLongitude;
    private Double mGpsSpeed;
    private Double mAccX;
    private Double mAccY;
    private Double mAccZ;
    private Double mRotX;
    private Double mRotY;
    private Double mRotZ;
    private final Integer[] mPidValues = new Integer[PID_SLOTS];

    /**
     * @param id the database row id (not kept: nothing reads it)
     * @param gpsSpeedKmh GPS speed in km/h
     */
    public SampleItem(int id, Date timestamp, Double altitude, Double bearing, Double lat, Double lng,
                      Double gpsSpeedKmh, Double accX, Double accY, Double accZ,
                      Double rotX, Double rotY, Double rotZ) {
        mTimestamp = timestamp;
        mTimeSinceStartup = SystemClock.elapsedRealtime() / 1000.0;
        mAltitude = altitude;
        mBearing = bearing;
        mGpsLatitude = lat;
        mGpsLongitude = lng;
        mGpsSpeed = gpsSpeedKmh;
        mAccX = accX;
        mAccY = accY;
        mAccZ = accZ;
        mRotX = rotX;
        mRotY = rotY;
        mRotZ = rotZ;
    }

    int getDriveId() {
        return mDriveId;
    }

    public void setDriveId(int driveId) {
        mDriveId = driveId;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * Seconds since boot when the sample was made.
     */
    public double getTimeSinceStartup() {
        return mTimeSinceStartup;
    }

    void setTimeSinceStartup(double timeSinceStartup) {
        mTimeSinceStartup = timeSinceStartup;
    }

    public Integer getRpm() {
        return mPidValues[PID_SLOT_RPM];
    }

    public Integer getSpeed() {
        return mPidValues[PID_SLOT_SPEED];
    }

    /**
     * GPS speed in whole km/h (rounded), null without a fix.
     */
    public Integer getGpsSpeed() {
        if (mGpsSpeed == null) {
            return null;
        }
        return (int) Math.round(mGpsSpeed);
    }

    Double getGpsSpeedKmh() {
        return mGpsSpeed;
    }

    public void setGpsSpeed(Double gpsSpeedKmh) {
        mGpsSpeed = gpsSpeedKmh;
    }

    public Double getGpsLatitude() {
        return mGpsLatitude;
    }

    public void setGpsLatitude(Double lat) {
        mGpsLatitude = lat;
    }

    public Double getGpsLongitude() {
        return mGpsLongitude;
    }

    public void setGpsLongitude(Double lng) {
        mGpsLongitude = lng;
    }

    Double getAltitude() {
        return mAltitude;
    }

    Double getBearing() {
        return mBearing;
    }

    /**
     * Motion values in the order accX, accY, accZ, rotX, rotY, rotZ.
     */
    Double[] getMotionValues() {
        return new Double[] {mAccX, mAccY, mAccZ, mRotX, mRotY, mRotZ};
    }

    public Integer getPidValue(int slot) {
        return mPidValues[slot];
    }

    public void setPidValue(Integer value, int slot) {
        mPidValues[slot] = value;
    }
}
