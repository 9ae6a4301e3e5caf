package org.brineto.enerfy;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;

/**
 * Owns the drive lifecycle. It opens and ends drives in the vehicle database, decides when a drive
 * has a break, and keeps the foreground notification.
 */
public class OBDService extends Service {
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    // Primary Objects
    private OBDLogService mLogService;
    private ActivityRecognitionManager mActReMa;
    private Context mContext;
    private EnerfyApp mApp;
    private BackgroundMsgHandler mBgMsgHandler;
    private WorkerLooper mWorker;

    // Primary parameters
    private boolean mLogEnabled;
    private int mDriveMode;
    private boolean mAutoConnectDevice;
    private boolean mAutoStopLS;

    private boolean mAlarmBreakTimeEnabled;
    private int mAlarmBreakTimeValue;
    private boolean mAlarmMaxSpeedEnabled;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmAvoidCalls;

    private boolean mPermissionsDone;
    private boolean mDriverMode;
    private int mDriveDataInterval;
    private boolean mElectricCar;
    private boolean mDriveAudioActive;

    // Secondary parameters
    private DeviceMode mDeviceMode;
    private DeviceMode mPrelDeviceMode;
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;
    private MyBTDevices mBTDevices;
    private int mBreakWithinSeconds;
    private volatile DriveItem mCurrentDrive;
    private double mTravelDistance;

    // database
    private OBDExecution mObdExec;
    private VehicleDbAdapter mVehicleDb;

    // drive analysis
    private SampleItem mLatestSample;
    private long mLatestRowId;
    private double mGpsLastDistanceCheck;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;
    private int[] mGpsDistances;
    private SampleItem mLastSample;
    private SampleItem mLastOkSample;
    private SampleItem mLastRpmRuleSample;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mFirstZeroRuleSample;
    private JSONObject mLastKnownSamples;
    private Date mLastDriveStopTime;
    private Date mAlarmDriveNotStartedTime;

    // Vehicle Information
    private String mVin;
    private String mSerialNo;

    // File counter
    private int mNumFinishedDrives;
    private int mNumUploadedDrives;

    // OBD
    private OBDParamValue[] mValuePids;
    private boolean mBoxRemoved;
    private int mNoLocationSampleCounter = 0;
    private boolean mIsObdCompleted;

    /**
     * Running sum and count of one realtime value, used to compute its average.
     */
    public class OBDParamValue {
        int cumValue;
        int cumCount;
        boolean resetNextTime;
    }

    public void setForegroundService(int param1, int param2) {
        mLogService.logFile("setForegroundService", true);
        mApp.getAppId();
        String title = mContext.getResources().getString(R.string.app_name);
        JSONObject languageTexts = mApp.getLanguageTexts();
        String text = "Drive Service";
        try {
            text = languageTexts.getString("Alert_DriveServiceTitle");
        } catch (JSONException e) {
            // keep the default text
        }
        long now = System.currentTimeMillis();
        Intent activityIntent = new Intent(this, WebViewActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntent mutability must be declared explicitly from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist from API 26. Below that, the empty channel id is not used.
        String channelId = Build.VERSION.SDK_INT >= 26 ? createNotificationChannel() : "";
        Intent closeIntent = new Intent("eu.brineto.intent.OBD_CONTROL");
        closeIntent.putExtra("foreground", false);
        // Limits the close broadcast to receivers in that package.
        closeIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        PendingIntent closeAction = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        // Notification id 1 is the one removed by undoForegroundService.
        startForeground(1,
                new NotificationCompat.Builder(this, channelId).setContentTitle(title).setContentText(text)
                        .setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_note)
                        .addAction(R.drawable.ic_action_remove, "Close Service", closeAction).setTicker(title)
                        .setWhen(now).build());
    }

    private void undoForegroundService() {
        mLogService.logFile("undoForegroundService", true);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Returns an empty list when no execution is loaded yet.
     */
    private ArrayList<DeviceItem> filterDeviceItems(DeviceItem.NetworkType type) {
        ArrayList<DeviceItem> list = new ArrayList<>();
        OBDExecution exec = mObdExec;
        if (exec == null) {
            return list;
        }
        for (DeviceItem item : exec.getComputers()) {
            if (item.getNetworkType() == type) {
                list.add(item);
            }
        }
        return list;
    }

    public List<DeviceItem> getDeviceItems() {
        return mObdExec.getComputers();
    }

    public int getFilesLeft() {
        return mNumFinishedDrives;
    }

    public int getFilesUploaded() {
        return mNumUploadedDrives;
    }

    public void addSecondsBeforeBreak(int seconds) {
        mBreakWithinSeconds += seconds;
    }

    public boolean isDriveActive() {
        return mCurrentDrive != null;
    }

    public double getPartialDrivePercent() {
        if (mCurrentDrive == null) {
            return 0.0;
        }
        // Fraction of the drive data interval elapsed, capped at 1.0. With the default 300
        // seconds, 150 seconds in gives 0.5.
        double percent = (double) (new Date().getTime() - mCurrentDrive.getStartTime().getTime())
                / (mDriveDataInterval * 1000);
        return percent > 1.0 ? 1.0 : percent;
    }

    private void resetObdValue(OBDParamValue value) {
        value.cumValue = 0;
        value.cumCount = 0;
        value.resetNextTime = false;
    }

    private void checkResetObdValue(OBDParamValue value) {
        if (value.resetNextTime) resetObdValue(value);
    }

    private void createRealtimeValues() {
        // Ten slots, the same limit used when pids are stored on a drive.
        mValuePids = new OBDParamValue[10];
        for (int ix = 0; ix < mValuePids.length; ix++) {
            mValuePids[ix] = new OBDParamValue();
        }
    }

    private void resetRealtimeValues() {
        for (int ix = 0; ix < mValuePids.length; ix++) {
            resetObdValue(mValuePids[ix]);
        }
    }

    /**
     * Deferred reset: the sums stay readable until checkResetObdValue clears each value on its
     * next use.
     */
    private void prepareRealtimeValuesForReset() {
        for (int ix = 0; ix < mValuePids.length; ix++) {
            mValuePids[ix].resetNextTime = true;
        }
    }

    private Integer getAvgObdValue(OBDParamValue value) {
        // Returns null when nothing has been added. Rounds half up, so 7 / 2 gives 4.
        return value.cumCount > 0 ? Math.round(((float) value.cumValue / (float) value.cumCount)) : null;
    }

    private int getAvgObdValue(OBDParamValue value, int defaultValue) {
        return value.cumCount > 0 ? Math.round(((float) value.cumValue / (float) value.cumCount)) : defaultValue;
    }

    private void addObdValue(OBDParamValue value, int add) {
        value.cumCount++;
        value.cumValue += add;
    }

    private void addObdValue(OBDParamValue value, Integer num) {
        if (num != null) addObdValue(value, num.intValue());
    }

    private void reloadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLogEnabled = prefs.getBoolean ("LogService", false);
        mDriveMode = prefs.getInt("DriveMode", 0);
        mAutoStopLS = prefs.getBoolean("AutoStopLS", false);
        // Default is 300 seconds, five minutes.
        mDriveDataInterval = prefs.getInt("DDInterval", 5 * 60);
        mAutoConnectDevice = prefs.getBoolean ("AutoConnectDevice", false);
        mElectricCar = prefs.getBoolean("ElectricCarDevice", false);
        mDriveAudioActive = prefs.getBoolean("DriveAudioEnabled", true);

        mAlarmBreakTimeEnabled = prefs.getBoolean("AlarmBreakTimeEnabled", false);
        mAlarmBreakTimeValue = prefs.getInt("AlarmBreakTimeValue", 14400);

        mAlarmMaxSpeedEnabled = prefs.getBoolean("AlarmMaxSpeedEnabled", false);
        mAlarmMaxSpeedValue = prefs.getInt("AlarmMaxSpeedValue", 120);

        mAlarmAvoidCalls = prefs.getBoolean("AlarmAllowCalls", false);

        mDriverMode = prefs.getBoolean("DriverMode", true);
        prefs.getLong("ResetDriverModeTime", 0);
        mPermissionsDone = prefs.getBoolean("PermissionsDone", false);

        long ms = prefs.getLong("LastDriveStopTime", 0);
        // A stored time of 0 or less means unset.
        mLastDriveStopTime = ms <= 0 ? null : new Date(ms);

        ms = prefs.getLong("AlarmDriveNotStartedTime", 0);
        mAlarmDriveNotStartedTime = ms <= 0 ? null : new Date(ms);

        logSettings("reloadSettings");
    }

    private void logSettings(String message) {
        String msg = String.format("Settings: %s, %s", message,
                String.format("logEnabled: %b, driveMode: %d, autoStopLS: %b, driveDataInterval: %d, autoConnectDevice: %b"
                        , mLogEnabled, mDriveMode, mAutoStopLS, mDriveDataInterval, mAutoConnectDevice));
        if (mLogService != null)
            mLogService.logFile(msg, true);

    }

    private void addNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any preference change reloads every setting, not only the changed key.
                reloadSettings();
            }
        });
    }

    private void resetBreakSamples() {
        mLastSample = null;
        mLastOkSample = null;
        mLastRpmRuleSample = null;
        mLastSpeedRuleSample = null;
        mFirstZeroRuleSample = null;
    }

    private void endCurrentDrive(boolean finalChunk, String reason) {
        Log.d("OBDService", String.format("endCurrentDrive (%d)", finalChunk ? 1 : 0));
        // Every chunk end, final or not, resets the break allowance to 300 seconds.
        mBreakWithinSeconds = 300;
        // Runs before the final chunk clears mCurrentDrive. Otherwise a drive without a user id
        // would never be reported as invalid.
        if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
            Intent intent = new Intent("eu.brineto.intent.OBD_INVALID_DRIVE");
            intent.setPackage(PACKAGE_INTENT_RECEIVER);
            sendBroadcast(intent);
        }
        if (finalChunk) {
            mLogService.logFile(String.format("endCurrentDrive (finalChunk) - REASON %s", reason), true);
            // Broadcast both before and after clearing the drive, so listeners are notified while
            // isDriveActive() is still true and again once it is false.
            broadcastStartChanged();
            setLastDriveStopTime(new Date());
            mCurrentDrive = null;
            resetBreakSamples();
            broadcastStartChanged();
            cancelAlertBreakTime();
            cancelAlertMaxSpeed();
        }
        Date now = new Date();
        if (finalChunk) {
            try {
                // latest of the known stop samples
                long lastId;
                if (!mLastKnownSamples.isNull("deviceDisconnect")) {
                    lastId = mLastKnownSamples.getLong("deviceDisconnect");
                } else {
                    lastId = -1L;
                }
                if (!mLastKnownSamples.isNull("exitVehicle") && mLastKnownSamples.getLong("exitVehicle") > lastId) {
                    lastId = mLastKnownSamples.getLong("exitVehicle");
                }
                if (!mLastKnownSamples.isNull("speedStop") && mLastKnownSamples.getLong("speedStop") > lastId) {
                    lastId = mLastKnownSamples.getLong("speedStop");
                }
                if (lastId >= 0L) {
                    mLogService.logFile(String.format("FinishDrive >> cleanSamples with 'lastId': %d", lastId), true);
                }
                mLatestSample = null;
                mLatestRowId = -1L;
            } catch (JSONException e) {
                Log.d("OBDService", "JSONException", e);
            }
        }
        mVehicleDb.endDrives(now, finalChunk);
        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        mBgMsgHandler.checkUploadFiles();
        if (finalChunk) {
            mNoLocationSampleCounter = 0;
            mWorker.updateLocationService();
            JSONObject connected = mBTDevices.deviceConnected();
            if (connected != null) {
                connected.isNull("peripheral");
            }
            checkActivityAndMotion();
            broadcastBTStatusUpdates();
            mTravelDistance = 0.0;
            mActReMa.setInVehicle(1);
            // Managers are not restarted when the drive ends because a new one is starting or the
            // user logged out.
            if (!reason.equals("startDrive") && !reason.equals("loggedOut")) {
                startManagersAll();
            }
            notifyObdStep();
        }
    }

    private void endOrOpenCurrentDrive() {
        Date now = new Date();
        // First ends stale drives, then reopens whatever drive the database still considers
        // current. The device mode is restored from its stored ordinal.
        mVehicleDb.endDrives(now, 60, true);
        mCurrentDrive = mVehicleDb.findCurrentDrive();
        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        if (mCurrentDrive != null) {
            // Both the current and the preliminary mode start from the stored value.
            mDeviceMode = mPrelDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
        }
    }

    private void startNetworks() {
        // In the new permission mode, nothing starts until permissions are done. The null checks
        // make a later retry create only what is still missing.
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }
        if (mNetworkBT == null) {
            mNetworkBT = new NetworkBT(mContext, mLogService);
            ArrayList<DeviceItem> list = filterDeviceItems(mNetworkBT.getNetworkType());
            mNetworkBT.setDeviceList(list);
        }
        // BLE is created only on API 18 and later.
        if (mNetworkBLE == null && Build.VERSION.SDK_INT >= 18) {
            mNetworkBLE = new NetworkBLE(mContext, mLogService);
            ArrayList<DeviceItem> list = filterDeviceItems(mNetworkBLE.getNetworkType());
            mNetworkBLE.setDeviceList(list);
            mBgMsgHandler.sendEmptyMessage(6);
        }
    }

    private DriveItem newDrive(PidHead head, OBDExecution execution, boolean isValid, Date startTime, Date endTime) {
        // The drive is inserted first so that updateDrive has a row to update.
        DriveItem drive = new DriveItem(startTime, endTime, null, mDeviceMode.ordinal(), false, null, "", "", false);
        mVehicleDb.insertDrive(drive);
        updateDrive(drive, isValid, head, execution);
        return drive;
    }

    private void updateDrive(DriveItem drive, boolean isValid, PidHead head, OBDExecution execution) {
        drive.setDeviceMode(mDeviceMode.ordinal());
        drive.setFinalChunk(false);
        if (isValid) {
            // A user id of 0 is stored as null. A drive that reaches its end with a null user id
            // triggers the invalid-drive broadcast.
            if (mApp.getUserId() != 0) {
                drive.setUserId(mApp.getUserId());
                mLogService.logFile("Drive is now OK, it will not be deleted.", true);
            } else {
                mLogService.logFile("Drive is now OK, but userId == nil.", true);
                drive.setUserId(null);
            }
        } else {
            drive.setUserId(null);
        }
        // A missing VIN is saved as an empty string and stays empty in the field afterwards.
        if (mVin == null) {
            mVin = "";
        }
        drive.setVin(mVin);
        drive.setSerialNo(mSerialNo);
        drive.setBoxRemoved(mBoxRemoved);
        if (head != null) {
            // At most ten pids are stored, matching the ten realtime slots.
            for (int ix = 0; ix < Math.min(10, head.getPids().size()); ix++) {
                OBDPid pid = (OBDPid) head.getPids().get(ix);
                // Mode and pid as four hex digits. For example, mode 1 and pid 12 give "010C".
                drive.setPid(String.format("%02X%02X", pid.getMode(), pid.getPid()), ix);
            }
        }
        if (execution != null) {
            for (int ix = 0; ix < Math.min(10, execution.getPidPreInits().size()); ix++) {
                OBDPid pid = (OBDPid) execution.getPidPreInits().get(ix);
                String pidName = String.format("%02X%02X", pid.getMode(), pid.getPid());
                Integer calculated = pid.calcResponse();
                // Uses the calculated value when there is one, otherwise the raw response.
                String pidValue = calculated != null ? String.format("%s", calculated) : pid.getResponse();
                drive.setInitPid(pidName, ix);
                drive.setInitPidValue(pidValue, ix);
            }
        }
        mVehicleDb.updateDrive(drive);
    }

    // Returns {BreakRuleType, break time in seconds since boot}
    private Object[] checkEndDuringGps(BreakRuleType currentType, double currentBreakTime) {
        new Date();
        // The division is long division before widening, so this is whole seconds since boot. For
        // example, 12345 ms gives 12.0.
        double now = SystemClock.elapsedRealtime() / 1000L;
        BreakRuleType breakType = BreakRuleType.NoBreak;
        int length = mGpsDistances.length;
        int startIx = mGpsDistanceStartIx;
        int endIx = mGpsDistanceEndIx;
        // The distances form a ring buffer, so when the start index has passed the end index the
        // count wraps. For example, length 400, start 350 and end 50 gives 400 - 350 + 50 = 100
        // entries.
        int count = startIx > endIx ? length - startIx + endIx : endIx - startIx;
        double breakTime;
        // The spot check runs at most once every 10 seconds and only with at least 300 entries.
        // Between checks an existing SameSpot result is kept with its original break time, so the
        // elapsed time keeps growing.
        if (!((int) (now - mGpsLastDistanceCheck) >= 10 && count >= 300)) {
            if (currentType == BreakRuleType.SameSpot) {
                breakType = currentType;
                breakTime = currentBreakTime;
            } else {
                breakTime = 0.0;
            }
        } else if (mCurrentDrive.getDeviceMode() != DeviceMode.BTDeviceNonObd.ordinal()) {
            mGpsLastDistanceCheck = now;
            int ix = mGpsDistanceStartIx;
            int distance = 0;
            // Walks the ring from the start index, wrapping modulo the length, and stops as soon
            // as the next index equals the end index.
            while (true) {
                int nextIx = (ix + 1) % length;
                if (nextIx == mGpsDistanceEndIx) {
                    break;
                }
                distance += mGpsDistances[ix];
                ix = nextIx;
            }
            // Less than 200 in total over the window counts as standing still. The break time is
            // set to now on every check that finds it.
            if (distance < 200) {
                breakType = BreakRuleType.SameSpot;
                breakTime = now;
            } else {
                breakTime = 0.0;
            }
        } else {
            breakTime = 0.0;
        }
        JSONObject connected = mBTDevices.deviceConnected();
        // In BTDeviceNonObd mode, losing the device while not in a vehicle overrides the GPS
        // result. The first detection stamps now, and later calls keep that time so the duration
        // accumulates.
        if (mCurrentDrive.getDeviceMode() == DeviceMode.BTDeviceNonObd.ordinal() && connected == null
                && !mActReMa.isInVehicle()) {
            breakTime = currentType != BreakRuleType.LostConnection ? now : currentBreakTime;
            breakType = BreakRuleType.LostConnection;
        }
        return new Object[]{breakType, breakTime};
    }

    // Returns {BreakRuleType, break time in seconds since boot}
    private Object[] checkEndDuringObd(BreakRuleType currentType, double currentBreakTime) {
        new Date();
        double now = SystemClock.elapsedRealtime() / 1000L;
        BreakRuleType breakType = BreakRuleType.NoBreak;
        Calendar.getInstance();
        Calendar.getInstance();
        // A last sample more than 5 seconds old clears the rpm and speed rule samples, so stale
        // values cannot trigger SameRpmExceeded.
        if (mLastSample != null && mLastSample.getTimeSinceStartup() > 0.0
                && (int) (now - mLastSample.getTimeSinceStartup()) > 5) {
            mLastRpmRuleSample = null;
            mLastSpeedRuleSample = null;
        }
        double breakTime;
        if (mLastOkSample != null && mLastOkSample.getTimeSinceStartup() > 0.0 && !mActReMa.isInVehicle()) {
            breakTime = mLastOkSample.getTimeSinceStartup();
            if ((int) (now - breakTime) > 10) {
                breakType = BreakRuleType.IdleExceeded;
            }
        } else {
            breakTime = 0.0;
        }
        // Expects mLastSpeedRuleSample to be set whenever mLastRpmRuleSample is, because it is
        // dereferenced without its own null check.
        if (mLastRpmRuleSample != null && mLastRpmRuleSample.getTimeSinceStartup() > 0.0
                && mLastSpeedRuleSample.getTimeSinceStartup() > 0.0 && !mActReMa.isInVehicle()) {
            breakTime = mLastRpmRuleSample.getTimeSinceStartup();
            int speedSeconds = (int) (now - mLastSpeedRuleSample.getTimeSinceStartup());
            mLastSpeedRuleSample.getTimestamp();
            // Needs the same rpm for over 20 seconds and the speed rule sample for over 60
            // seconds.
            if ((int) (now - breakTime) > 20 && speedSeconds > 60) {
                breakType = BreakRuleType.SameRpmExceeded;
            }
        }
        // The checks run in order and each later match overwrites the type and time. ZeroExceeded
        // beats the rpm and idle rules, and LostConnection below beats everything.
        if (mFirstZeroRuleSample != null && mFirstZeroRuleSample.getTimeSinceStartup() > 0.0) {
            breakTime = mFirstZeroRuleSample.getTimeSinceStartup();
            if ((int) (now - breakTime) > 3) {
                breakType = BreakRuleType.ZeroExceeded;
            }
        }
        // Same keep-the-first-time rule as for GPS: the time is stamped only when the type was not
        // already LostConnection.
        if (!mIsObdCompleted && !mActReMa.isInVehicle()) {
            breakTime = currentType != BreakRuleType.LostConnection ? now : currentBreakTime;
            breakType = BreakRuleType.LostConnection;
        }
        return new Object[]{breakType, breakTime};
    }

    public static enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;
        /**
         * Mirrors ordinal order, so values stored via ordinal() round-trip. Any unknown number,
         * including 0, maps to Obd.
         */
        public static DeviceMode fromInteger(int ix) {
            switch (ix) {
                case 1: return DeviceMode.NonObd;
                case 2: return DeviceMode.Electric;
                case 3: return DeviceMode.BTDeviceNonObd;
            }
            return DeviceMode.Obd;
        }
    }

    public static enum BreakRuleType {
        NoBreak(0)
        , LostConnection(1), IdleExceeded(2), ZeroExceeded(3), SameRpmExceeded(4)
        , SameSpot(5), Startup(100);

        private int numVal;

        /**
         * Looks up by declaration position, not by numVal. Values 0 to 5 match their numVal, 6
         * returns Startup, and 100 or any other value returns NoBreak.
         */
        public static BreakRuleType valueOf(final int numVal) {
            BreakRuleType[] values = values();
            return numVal >= 0 && numVal < values.length ? values[numVal] : BreakRuleType.NoBreak;
        }

        BreakRuleType(int numVal) { this.numVal = numVal; }
        public int getNumVal() { return this.numVal; }
    }
}
