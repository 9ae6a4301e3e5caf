package org.brineto.enerfy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkManager;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;

public class OBDService extends Service {
    public  static final String BROADCAST_INTENT_STEP = "eu.brineto.intent.OBD_STEP";
    /**
     * Overwritten in onCreate with the running app's package name. Every broadcast sets this
     * package, which limits delivery to that one app.
     */
    public  String              PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";
    public  static final String BROADCAST_INTENT_BREAK = "eu.brineto.intent.OBD_BREAK";
    public  static final String BROADCAST_INTENT_VIN = "eu.brineto.intent.OBD_VIN";
    public  static final String BROADCAST_INTENT_SAMPLE = "eu.brineto.intent.OBD_SAMPLE";
    public  static final String BROADCAST_INTENT_UPLOAD_PROGRESS = "eu.brineto.intent.OBD_UPLOAD_PROGRESS";
    public  static final String BROADCAST_INTENT_UPLOAD_DONE = "eu.brineto.intent.OBD_UPLOAD_DONE";
    public  static final String BROADCAST_INTENT_DEVICE = "eu.brineto.intent.OBD_DEVICE";
    public  static final String BROADCAST_INTENT_START_CHANGE = "eu.brineto.intent.OBD_START_CHANGE";
    public  static final String BROADCAST_INTENT_BIND_INSURANCE = "eu.brineto.intent.OBD_bind_insurance";
    public  static final String BROADCAST_INTENT_SCAN = "eu.brineto.intent.OBD_SCAN";

    public  static final String BROADCAST_INTENT_PAIR = "eu.brineto.intent.OBD_PAIR";

    private static final String BROADCAST_EXTRA_DEVICE = "DeviceListLoaded";
    private static final String BROADCAST_EXTRA_DEVICE_ID = "LastDeviceId";
    private static final String BROADCAST_EXTRA_TRY = "TryCount";
    private static final String BROADCAST_EXTRA_N_STEP = "LastNetStep";
    private static final String BROADCAST_EXTRA_N_MAX = "LastMaxNetStep";
    private static final String BROADCAST_EXTRA_P_STEP = "LastPclStep";
    private static final String BROADCAST_EXTRA_P_MAX = "LastMaxPclStep";
    private static final String BROADCAST_EXTRA_FINISHED = "Completed";
    private static final String BROADCAST_EXTRA_STARTED = "Started";

    private static final String BROADCAST_EXTRA_NONOBD_MODE = "nonObdMode";


    private static final String BROADCAST_EXTRA_BREAK_RULE = "BreakRule";
    private static final String BROADCAST_EXTRA_BREAK_SECONDS = "SecondsLeft";

    private static final String BROADCAST_EXTRA_RPM = "Rpm";
    private static final String BROADCAST_EXTRA_SPEED = "Speed";
    private static final String BROADCAST_EXTRA_GPS_SPEED = "GpsSpeed";
    private static final String BROADCAST_EXTRA_GPS_LATITUDE = "GpsLatitude";
    private static final String BROADCAST_EXTRA_GPS_LONGITUDE = "GpsLongitude";
    private static final String BROADCAST_EXTRA_VIN = "Vin";
    private static final String BROADCAST_EXTRA_SERIAL_NO = "SerialNo";
    private static final String BROADCAST_EXTRA_UUID = "uuid";
    private static final String BROADCAST_EXTRA_DRIVE_END_TIME = "DriveEndTime";
    private static final String BROADCAST_EXTRA_STATUS_CODE = "StatusCode";
    private static final String BROADCAST_EXTRA_ERROR = "ErrorMessage";
    private static final String BROADCAST_EXTRA_RESULT = "Result";
    private static final String BROADCAST_EXTRA_FILES_LEFT = "FilesLeft";
    private static final String BROADCAST_EXTRA_FILES_UPLOADED = "FilesUploaded";
    private static final String BROADCAST_EXTRA_COMPUTER = "ComputerIdUsed";
    private static final String BROADCAST_EXTRA_DEVICES_DOWNLOADED = "DevicesDownloaded";
    private static final String BROADCAST_EXTRA_FILE_DOWNLOADED = "DeviceUploaded";
    private static final String BROADCAST_EXTRA_DRIVE_START_TIME = "Drive.DriveStartTime";
    private static final String BROADCAST_EXTRA_START_TIME = "Drive.StartTime";
    private static final String BROADCAST_EXTRA_FINAL_CHUNK = "Drive.FinalChunk";
    private static final String BROADCAST_EXTRA_STATUS = "Status";
    private static final String BROADCAST_EXTRA_PROGRESS = "Progress";
    private static final String BROADCAST_EXTRA_JSONSTRING = "json";
    private static final String BROADCAST_EXTRA_SUCCESS = "success";
    private static final String BROADCAST_EXTRA_MESSAGE = "message";


    public  enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        /**
         * Values outside 0 to 3 fall back to Obd. The mapping matches the ordinals, and
         * broadcastStep sends mDeviceMode.ordinal(), so reordering the constants changes what
         * receivers get.
         */
        public static DeviceMode fromInteger(int value) {
            switch(value) {
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
            }
            return Obd;
        }
    }

    public  enum UploadStatus {
        Start,
        Stop,
        Progress;

        /**
         * Out-of-range values fall back to Start. broadcastUploadProgress sends the ordinal, so
         * the declaration order is part of the broadcast format.
         */
        public static UploadStatus valueOf(int value) {
            UploadStatus[] uploadstatuses= values();
            if (value >= 0 && value < uploadstatuses.length) {
                return uploadstatuses[value];
            }
            return Start;
        }
    }

    public enum BreakRuleType {
        /**
         * numVal, not the ordinal, is what broadcastBreak sends, so these numbers are the values
         * receivers see.
         */
        NoBreak(0),
        LostConnection(1),
        IdleExceeded(2),
        ZeroExceeded(3),
        SameRpmExceeded(4),
        SameSpot(5),
        Startup(100);

        private int numVal;

        /**
         * Looks up by declaration position, not by numVal: 0 to 5 map as expected, 6 gives
         * Startup, and 100 or any other out-of-range value falls back to NoBreak.
         */
        public static BreakRuleType valueOf(int value) {
            BreakRuleType[] ruleTypes = values();
            if (value >= 0 && value < ruleTypes.length) {
                return ruleTypes[value];
            }

            return NoBreak;
        }

        BreakRuleType(int numericValue) {
            numVal = numericValue;
        }

        public int getNumVal() { return numVal; }
    }

    private void putDriveData(Intent intent, DriveItem drive) {
        // With no drive, the drive extras are left out entirely instead of sent as zero.
        if (drive == null)
            return;
        // Drive times go out in whole seconds, for example 1700000000123 ms becomes 1700000000.
        // The end time in broadcastUploadDone stays in milliseconds.
        intent.putExtra(BROADCAST_EXTRA_DRIVE_START_TIME, drive.getDriveStartTime().getTime() / 1000);
        intent.putExtra(BROADCAST_EXTRA_START_TIME, drive.getStartTime().getTime() / 1000);
        intent.putExtra(BROADCAST_EXTRA_FINAL_CHUNK, drive.getFinalChunk());
    }

    private void broadcastStep(boolean devicesDownloaded, DeviceItem eventDevice, int tryCount, short curNstep, short maxNstep, short curPstep, short maxPstep, boolean finished) {
        // -1 tells receivers there is no event device, since no computer id is available then.
        int deviceId = -1;
        if (eventDevice != null)
            deviceId = eventDevice.getComputerId();

        Intent intent = new Intent(BROADCAST_INTENT_STEP);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_DEVICE, devicesDownloaded);
        intent.putExtra(BROADCAST_EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(BROADCAST_EXTRA_TRY, tryCount);
        intent.putExtra(BROADCAST_EXTRA_N_STEP, curNstep);
        intent.putExtra(BROADCAST_EXTRA_N_MAX, maxNstep);
        intent.putExtra(BROADCAST_EXTRA_P_STEP, curPstep);
        intent.putExtra(BROADCAST_EXTRA_P_MAX, maxPstep);
        intent.putExtra(BROADCAST_EXTRA_FINISHED, finished);
        // The started flag uses the raw field, not isObdStarted(), so it can be false while a
        // drive exists.
        intent.putExtra(BROADCAST_EXTRA_STARTED, mIsObdStarted);
        intent.putExtra("DeviceMode", mDeviceMode.ordinal());
        intent.putExtra(BROADCAST_EXTRA_FINISHED, finished);
        sendBroadcast(intent);
    }

    private void broadcastBreak(BreakRuleType breakRule, int seconds) {
        Intent intent = new Intent(BROADCAST_INTENT_BREAK);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_BREAK_RULE, breakRule.getNumVal());
        intent.putExtra(BROADCAST_EXTRA_BREAK_SECONDS, seconds);
        sendBroadcast(intent);
    }

    private void broadcastVin(String vin, String serialNo, String uuid) {
        Intent intent = new Intent(BROADCAST_INTENT_VIN);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_VIN, vin);
        intent.putExtra(BROADCAST_EXTRA_SERIAL_NO, serialNo);
        intent.putExtra(BROADCAST_EXTRA_UUID, uuid);
        sendBroadcast(intent);
    }

    /**
     * Each sample value is added only when non-null, so receivers must check for each extra. The
     * sample itself must not be null.
     */
    private void broadcastSample(DriveItem drive, SampleItem sample) {
        Intent intent = new Intent(BROADCAST_INTENT_SAMPLE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        Integer val = null;
        val = sample.getRpm();
        if (val != null)
            intent.putExtra(BROADCAST_EXTRA_RPM, val.intValue());
        val = sample.getSpeed();
        if (val != null)
            intent.putExtra(BROADCAST_EXTRA_SPEED, val.intValue());
        val =sample.getGpsSpeed();
        if (val != null)
            intent.putExtra(BROADCAST_EXTRA_GPS_SPEED, val.intValue());
        Double dval = null;
        dval = sample.getGpsLatitude();
        if (dval != null)
            intent.putExtra(BROADCAST_EXTRA_GPS_LATITUDE, dval.doubleValue());
        dval = sample.getGpsLongitude();
        if (dval != null)
            intent.putExtra(BROADCAST_EXTRA_GPS_LONGITUDE, dval.doubleValue());
        sendBroadcast(intent);
    }


    private void broadcastUploadProgress(DriveItem drive, UploadStatus status, int progress) {
        Intent intent = new Intent(BROADCAST_INTENT_UPLOAD_PROGRESS);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.ordinal());
        intent.putExtra(BROADCAST_EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void broadcastUploadDone(DriveItem drive, String error, int statusCode, JSONObject results, Date endTime, int filesLeft, int filesUploaded) {
        Intent intent = new Intent(BROADCAST_INTENT_UPLOAD_DONE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra(BROADCAST_EXTRA_ERROR, error);
        intent.putExtra(BROADCAST_EXTRA_STATUS_CODE, statusCode);
        if (results != null)
            intent.putExtra(BROADCAST_EXTRA_RESULT, results.toString());
        // The end time is sent in milliseconds, with 0 meaning no end time. The result extra is
        // absent when there are no results.
        intent.putExtra(BROADCAST_EXTRA_DRIVE_END_TIME, (endTime != null)? endTime.getTime() : 0);
        intent.putExtra(BROADCAST_EXTRA_FILES_LEFT, filesLeft);
        intent.putExtra(BROADCAST_EXTRA_FILES_UPLOADED, filesUploaded);
        sendBroadcast(intent);
    }

    private void broadcastDeviceUpdate(int computerId, boolean devicesDownloaded, boolean fileDownloaded) {
        Intent intent = new Intent(BROADCAST_INTENT_DEVICE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_COMPUTER, computerId);
        intent.putExtra(BROADCAST_EXTRA_DEVICES_DOWNLOADED, devicesDownloaded);
        intent.putExtra(BROADCAST_EXTRA_FILE_DOWNLOADED, fileDownloaded);
        sendBroadcast(intent);
    }

    private void broadcastDeviceUpdate() {
        // Sends the current device id and download and upload flags.
        broadcastDeviceUpdate(mUsedDeviceId, mObdExecDownloaded, mDeviceUploaded);
    }

    private void broadcastStartChanged(boolean started, boolean completed) {
        // Logged at error level so the start-state change shows up in filtered logs.
        Log.e("OBDService",String.format("broadcastStartChanged(1), started: %b", started));
        Log.d("OBDService","Completed: " + mIsObdCompleted + ", mode: " + mDeviceMode);
        Intent intent = new Intent(BROADCAST_INTENT_START_CHANGE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("started", started);
        intent.putExtra(BROADCAST_EXTRA_NONOBD_MODE, mDeviceMode == DeviceMode.NonObd);
        intent.putExtra("completed", completed);
        sendBroadcast(intent);
    }

    private void broadcastStartChanged() {
        boolean obdStarted = isObdStarted();
        // For OBD mode a drive counts as complete when the OBD flag says so or no break rule is
        // pending; every other mode only looks at the break rule, so mIsObdCompleted is ignored
        // there.
        boolean isDriving_complete = (mDeviceMode==DeviceMode.Obd && (mIsObdCompleted || mLastBreakRule==BreakRuleType.NoBreak)) ||
                (mDeviceMode!=DeviceMode.Obd && mLastBreakRule==BreakRuleType.NoBreak);
        Log.e("OBDService",String.format("broadcastStartChanged(2), started: %b", obdStarted));
        broadcastStartChanged(obdStarted, isDriving_complete);
    }

    private  void broadcastScanInfo(JSONObject jsonObject){
        Log.e("OBDService","broadcastScanInfo");
        Intent intent = new Intent(BROADCAST_INTENT_SCAN);

        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_JSONSTRING, jsonObject.toString());

        sendBroadcast(intent);
    }
    private void broadcastBindInsurance(String serialNumber) throws JSONException {
        Log.e("OBDService","broadcastBindInsurance");
        // optJSONArray gives null when the key is missing, and putting null into a JSONObject
        // removes the key, so the payload then has no "insurances" entry.
        JSONArray insurances = mApp.getUserProfile().getPluginData().optJSONArray("insurances");
        JSONObject params = new JSONObject();
        params.put("serialNo",serialNumber);
        params.put("insurances",insurances);

        Intent intent = new Intent(BROADCAST_INTENT_BIND_INSURANCE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_JSONSTRING, params.toString());
        sendBroadcast(intent);
    }

    private  void broadcastPairInfo(boolean success, String message){
        Log.e("OBDService","broadcastPairInfo");

        Intent intent = new Intent(BROADCAST_INTENT_PAIR);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_SUCCESS, success);
        intent.putExtra(BROADCAST_EXTRA_MESSAGE, message);

        sendBroadcast(intent);
    }

    public void setContext(Context context) {
        // attachBaseContext can set the base context only once; calling this on a service that
        // already has one throws.
        this.attachBaseContext(context);
    }

    private void delay(long delayMillis) {
        try {
            // An interrupt ends the wait early, and the interrupted flag stays cleared because the
            // exception is swallowed.
            Thread.sleep(delayMillis);
        }
        catch (InterruptedException ignore){};
    }

    private EnerfyApp                           mApp;
    private OBDLogService                       mLogService;
    private OBDExecution                        mObdExec;
    private ArrayList<NetworkManager>           mNetworkMgrs;
    private ArrayList<ProtocolManager>          mProtocolMgrs;
    private int[]                               mGpsDistances;
    private double                              mLastAliveCheck;
    private int                                 mLocationServiceMode;
    private Location                            mLastLocation;
    private double                              mConnectionLostTime;
    private double                              mLastUploadTime;
    private double                              mLastExternalDeviceUpdateTime;
    private double                              mUploadInterval;
    private String                              mVin;
    private String                              mSerialNo;
    private JSONObject                          mLastKnownSamples;

    private boolean                             mBoxRemoved;
    private boolean                             mExternalTryLogin;
    private boolean                             mExternalDrive;
    private volatile DriveItem                  mCurrentDrive;

    private SampleItem                          mLastSample;
    private SampleItem                          mLastOkSample;
    private SampleItem                          mLastRpmRuleSample;
    private SampleItem                          mLastSpeedRuleSample;
    private SampleItem                          mFirstZeroRuleSample;

    private int                                 mNumFinishedDrives;
    private int                                 mNumUploadedDrives;

    private DeviceItem                          mLastEventDevice;
    private short                               mLastNetStep;
    private DeviceItem.NetworkType              mLastNetworkType;
    private short                               mLastPclStep;
    private DeviceItem.ProtocolType             mLastObdPclType;
    private BreakRuleType                       mLastBreakRule;
    private double                              mLastBreakTime;
    private double                              mStartupStartTime;
    private String                              mLastNStateDesc;
    private String                              mLastPStateDesc;

    private boolean                             mApp2CarManagerStopped;

    private Location                            mLastStartLocation;

    private DeviceMode                          mDeviceMode;
    private DeviceMode                          mPrelDeviceMode;
    private DeviceItem                          mTryDevice;
    private DeviceItem                          mFixedDevice;
    private int                                 mUsedDeviceId;
    private int                                 mTryCount;

    private boolean                             mDeviceListLoaded;
    private boolean                             mObdExecDownloaded;
    private boolean                             mObd2BinDownloaded;
    private boolean                             mDeviceUploaded;

    private boolean                             mIsObdStarted;
    private boolean                             mIsObdCompleted;

    private boolean                             mAlarmMaxSpeedAlerted;
    private boolean                             mAlarmBreakTimeAlerted;
    private boolean                             mAlarmHighDivisionAlerted;
    private boolean                             mAlarmHighUsageAlerted;

    private BackgroundMsgHandler mBgMsgHandler;

    private  final Runnable mBTDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 10 seconds after a disconnect. It rechecks both the connection and the drive's
            // user id, because either can change while it waits.
            if (mBTDevices.deviceConnected() == null) {
                if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
                    forceStopDrive();
                }
            }
        }
    };
    private final IBinder mBinder = new OBDService.LocalBinder();
    private MyBTDevices mBTDevices;
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("OBDService", "OBDService - onCreate");
        // whole seconds since boot
        double cur = SystemClock.elapsedRealtime() / 1000;


        PACKAGE_INTENT_RECEIVER = this.getApplicationContext().getPackageName();

        mLocationServiceMode = 0;
        mLastLocation = null;
        mGpsDistances = new int[310];
        mConnectionLostTime = 0;
        // Timers start at creation time, so the first check, upload or device update waits a full
        // interval instead of firing at once.
        mLastAliveCheck = cur;
        mLastUploadTime = cur;
        mLastExternalDeviceUpdateTime = cur;
        mUploadInterval = 1.0;

        mVin = "";
        mSerialNo = "";

        mBoxRemoved = false;
        mExternalTryLogin = true;
        mExternalDrive = false;

        mCurrentDrive = null;
        mLastSample = null;
        mLastOkSample = null;
        mLastRpmRuleSample = null;
        mLastSpeedRuleSample = null;
        mFirstZeroRuleSample = null;
        mNumFinishedDrives = 0;
        mNumUploadedDrives = 0;

        initFileNames();
        createRealtimeValues();
        resetRealtimeValues();

        mLastNetworkType = DeviceItem.NetworkType.Bluetooth;
        mLastEventDevice = null;
        mLastNetStep = 0;
        mLastObdPclType = DeviceItem.ProtocolType.ELM;
        mLastPclStep = 0;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0;
        mStartupStartTime = 0;
        mLastNStateDesc = "";
        mLastPStateDesc = "";
        mNetworkMgrs = new ArrayList<>();
        mProtocolMgrs = new ArrayList<>();
        mApp2CarManagerStopped = false;

        mDeviceMode = DeviceMode.Obd;
        mTryDevice = null;
        mFixedDevice = null;
        mUsedDeviceId = 0;
        mTryCount = 0;

        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;

        mObdExec = loadObdExecution();

        reloadSettings();

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;
    }

    private void checkActivityAndMotion() {
        boolean activity_active, motion_active;
        // An external app that is still trying to log in without a drive keeps activity polling
        // on, while the motion sensors are used only during a drive.
        boolean outer_drive = mApp.isExternalApp() && mExternalTryLogin && !mExternalDrive;

        activity_active = mCurrentDrive != null || outer_drive;
        motion_active = mCurrentDrive != null;

        String logMsg = String.format("Activity detection active: %b with state (%b, %b)", activity_active, mCurrentDrive != null, outer_drive);
        mLogService.logFile(logMsg, true);
        if (activity_active) {
            mActReMa.activityPollingStart();
        }
        else {
            mActReMa.activityPollingEnd();
        }
        logMsg = String.format("Motion detection active: %b with state (%b)", motion_active, mCurrentDrive != null);
        mLogService.logFile(logMsg, true);
        if (motion_active) {
            mAccMgr.registerListeners();
        }
        else {
            mAccMgr.unregisterListeners();
        }
    }

    private JSONArray actuallyGetPairedDevices(BluetoothAdapter btAdap) {


        JSONArray deviceInfos = new JSONArray();
        // The try wraps the whole loop, so a JSON error stops at that device and returns the
        // devices collected before it.
        try {
            for (BluetoothDevice btDevice : btAdap.getBondedDevices()) {
                JSONArray uuids = new JSONArray();
                ParcelUuid[] deviceUuids = btDevice.getUuids();
                // getUuids can return null for a device whose services have not been fetched; that
                // device then gets an empty uuids array.
                if (deviceUuids != null) {
                    for(ParcelUuid uuid: deviceUuids) {
                        uuids.put(uuid.getUuid().toString());
                    }
                }
                JSONObject deviceInfo = new JSONObject();
                // Only the MAC address, name, class and uuids come from the device; the remaining
                // fields are fixed defaults.
                deviceInfo.put("macAddress", btDevice.getAddress());
                deviceInfo.put("deviceName", btDevice.getName());
                deviceInfo.put("car", false);
                deviceInfo.put("disabled", false);
                deviceInfo.put("insNo", "");
                deviceInfo.put("regNo", "");
                deviceInfo.put("connected", false);
                deviceInfo.put("deviceClass", btDevice.getBluetoothClass().getDeviceClass());
                deviceInfo.put("deviceClassMajor", btDevice.getBluetoothClass().getMajorDeviceClass());
                deviceInfo.put("uuids", uuids);
                deviceInfo.put("peripheral", false);
                deviceInfos.put(deviceInfo);

            }
        }
        catch (JSONException ex) {
            Log.d("OBDService", "JSONException", ex);
        }
        return deviceInfos;
    }
    public void getPairedDevices(CallbackContext context) {
            final BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter() ;

            if (!btAdap.isEnabled()) {
                setBluetooth(true);

                // answer once the adapter reports it is switched on
                registerReceiver(new BroadcastReceiver() {
                                     public void onReceive(Context context1, Intent intent) {
                                         String action = intent.getAction();
                                         if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                                             int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                                             if (state == BluetoothAdapter.STATE_ON) {
                                                 // Unregistering before answering keeps the callback
                                                 // to one answer even if the state changes again. No
                                                 // answer is sent unless STATE_ON arrives.
                                                 unregisterReceiver(this);
                                                 context.success(actuallyGetPairedDevices(btAdap));
                                             }
                                         }
                                     }
                                 },
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            } else {
                context.success(actuallyGetPairedDevices(btAdap));
            }
    }

    private static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        // Returns the result of the enable or disable request, or true when the adapter is already
        // in the requested state.
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }



    private void setLastKnownLocationSampleId(String key, long value) {
        // While a drive has a pending break rule, location sample ids are not recorded.
        if (mCurrentDrive != null && mLastBreakRule != BreakRuleType.NoBreak) {
            return;
        }
        try {
            mLastKnownSamples.put(key, value);
            mLogService.logFile(String.format("setLastKnownLocationId: %d with key: %s", value, key), true);
        } catch (JSONException ex) {
            Log.d("OBDService", "JSONException", ex);
        }
    }


    public DeviceMode getDeviceMode() {
        return mDeviceMode;
    }

    public void handleBTChanges() {
        // With the car manager stopped, only the step state is pushed and no drive is started or
        // stopped.
        if (mApp2CarManagerStopped) {
            notifyObdStep();
            return;
        }

        JSONObject connectedDevice = mBTDevices.deviceConnected();
        boolean deviceConnected = connectedDevice==null?false:true;
        // True when the connected device's JSON has no "peripheral" key or holds JSON null there;
        // only then is the connection treated as a BTDeviceNonObd drive source.
        boolean peripheralDevice =deviceConnected? connectedDevice.isNull("peripheral"):false;
        if (deviceConnected && peripheralDevice) {

            mPrelDeviceMode = DeviceMode.BTDeviceNonObd;

            // A reconnect cancels any pending delayed stop from an earlier disconnect, so a short
            // drop does not end the drive.
            mBgMsgHandler.removeCallbacks(mBTDisconnectRunnable);
            stopStartupCountdown();

            if (mCurrentDrive == null) {
                try {
                    mSerialNo = mBTDevices.deviceConnected().getString("macAddress");
                    startDrive(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                if (!mSerialNo.isEmpty()) {
                    String lastMacAddress = null;
                    try {
                        lastMacAddress = mBTDevices.deviceConnected().getString("macAddress");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (lastMacAddress != null) {
                        // A different MAC address while a drive is running means another device
                        // took over; startDrive is posted to the handler rather than called
                        // inline, and mSerialNo is updated first so a repeat event for the same
                        // device does not start a second drive.
                        if (!lastMacAddress.equals(mSerialNo)) {
                            mSerialNo = lastMacAddress;

                            mBgMsgHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startDrive(false);      // start another drive for connection change
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (!deviceConnected && mDeviceMode == DeviceMode.BTDeviceNonObd && mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
            // Only drives with no user id are auto-stopped. The runnable checks the connection
            // again when it fires, so a reconnect within the 10 seconds keeps the drive.
            mBgMsgHandler.postDelayed(mBTDisconnectRunnable, 10000); // stop the drive if still disconnected after 10 seconds
        }

        notifyObdStep();
        broadcastBTStatusUpdates();
    }

    private void forceStopDrive() {
        mLogService.logFile(  "Lost contact with device", true);
        // Realtime values and protocol step are cleared before the drive ends, so the end-of-drive
        // handling sees a reset state.
        resetRealtimeValues();
        mLastPclStep = 0;
        mLastStartLocation = null;
        endCurrentDrive(true, "forceStopDrive");
    }

    private void notifyDrive(Context context){
        // A fixed id of 0 makes each new notification replace the previous one instead of
        // stacking.
        int mId = 0;
        String contentTitle = "";
        String contentText = "";
        boolean isNotify = false;
        EnerfyApp myApp = (EnerfyApp) EnerfyApp.getSingleton(context);
        boolean isObdServiceStarted = myApp.isObdServiceStarted();
        // The message depends on whether the OBD service runs: if it runs and a drive is active,
        // no message is shown; if it does not run, the user is asked to start recording. Both need
        // a connected device and at least one stored device.
        if (isObdServiceStarted) {
            if (isDriveActive()) {
                if (mBTDevices.getMyDevices().length() > 0) {
                    JSONObject myDevice = mBTDevices.deviceConnected();
                }
            }
            if (!myApp.getObdService().isDriveActive()) {
                final int nDevice = mBTDevices.getMyDevices().length();
                if (nDevice > 0) {
                    if (mBTDevices.deviceConnected() != null) {
                        contentTitle = "We just started a drive for you!";
                        contentText = "Drive safe to get a score!";
                        isNotify = true;
                    }
                }
            }
        } else {

            if (mBTDevices.deviceConnected()!=null){
                final int nDevice = mBTDevices.getMyDevices().length();
                if (nDevice > 0) {
                    contentTitle = "Are you driving?";
                    contentText = "Click to start recording your trip!";
                    isNotify = true;
                }
            }
        }
        if (isNotify){
            // Below API 26 the channel id is ignored, so an empty id is enough there.
            String CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createNotificationChannel(context);
            }
            NotificationManager mNotifyManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent mIntent = new Intent(context, WebViewActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and the
            // intent carries no data that needs changing.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_note)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{500,500,500,500,500})
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            mNotifyManager.notify(mId,mBuilder.build());
        }
    }

    private String createNotificationChannel(Context context) {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        // The id of the channel.
        String CHANNEL_ID = "channel2";
        String channelName = "Bluetooth Connect";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists leaves the existing channel and its
        // user settings as they are, so this may run for every notification.
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL_ID;
    }
    public boolean isObdStarted() {
        // An existing drive counts as started even when mIsObdStarted is false.
        return mIsObdStarted || mCurrentDrive!=null;
    }
}
