package org.brineto.enerfy;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;

public class OBDService extends Service {

    private boolean mIsStarted;

    private ObdServiceMode mServiceMode;
    private boolean mServicePaused;
    private DeviceMode mDeviceMode;

    // ObdService threads
    private WorkerLooper mWorker;

    // component references
    private Context mContext;
    private EnerfyApp mApp;
    private MyBTDevices mBTDevices;
    private OBDLogService mLogService;
    private StateLogService mStateLogService;
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;
    private InfoReceiver mInfoReceiver;
    private boolean mBoxRemoved;

    private boolean mTemporaryDeviceMinusOne;

    private SimpleDateFormat mTimeFormat;
    private int mNumUploadedDrives;
    private short mLastPclStep;
    private short mLastNetStep;

    private boolean mIsObdCompleted;
    public boolean isObdCompleted() {
        // In BTDeviceNonObd mode completion means a Bluetooth device is connected; the stored flag
        // is not consulted.
        if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
            return mBTDevices.deviceConnected() != null;
        }
        return mIsObdCompleted;
    }

    // values stored in preferences
    private boolean mAutoStopLS;
    private int mDriveDataInterval;
    private boolean mElectricCar;
    private boolean mAutoConnectDevice;

    private boolean mIsDeviceChanged;
    private int mUsedDeviceId;
    private DeviceItem mTryDevice;
    private OBDExecution mObdExec;

    private boolean mObdManualStopped;
    private boolean mIsObdStarted;

    private String mVin;
    private String mSerialNo;

    private double mGpsLastDistanceCheck;

    private boolean mPermissionsDone;

    public boolean getAutoStopLocationServices() {
        return mAutoStopLS;
    }

    public void setAutoStopLocationServices(boolean isAutoStop) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AutoStopLS", isAutoStop);
        // commit writes synchronously, so the preference is saved before the in-memory value
        // changes.
        editor.commit();
        mAutoStopLS = isAutoStop;
    }

    public int getDriveDataInterval() {
        return mDriveDataInterval;
    }

    public String getVin() {
        return mVin;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public boolean getBoxRemoved() {
        return mBoxRemoved;
    }

    public OBDExecution getObdExecution() {
        return mObdExec;
    }

    public boolean getNonObdMode() {
        return mDeviceMode == DeviceMode.NonObd;
    }

    public void setDriveDataInterval(int interval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("DDInterval", interval);
        editor.commit();
        mDriveDataInterval = interval;
    }

    public boolean getAutoConnectDevice() {
        return mAutoConnectDevice;
    }

    public void setAutoConnectDevice(boolean autoConnect) {
        logSettings("setAutoConnectDevice");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AutoConnectDevice", autoConnect);
        editor.commit();
        mAutoConnectDevice = autoConnect;

        // The service mode depends on mAutoConnectDevice, so it is re-evaluated after the new
        // value is stored.
        mWorker.updateLocationService();

        updateServiceMode();
    }

    public boolean getElectricCar() {
        return mElectricCar;
    }

    public void setElectricCar(boolean electricCar) {
        logSettings("setElectricCar");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ElectricCarDevice", electricCar);
        editor.commit();
        mElectricCar = electricCar;
    }

    private boolean mDriveAudioActive;
    public boolean getDriveAudioActive() {
        return mDriveAudioActive;
    }
    public void setDriveAudioActive(boolean active) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DriveAudioEnabled", active);
        editor.commit();
        mDriveAudioActive = active;
    }

    public boolean getAlarmBreakTimeEnabled() {
        return mAlarmBreakTimeEnabled;
    }

    public void setAlarmBreakTimeEnabled(boolean enabled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AlarmBreakTimeEnabled", enabled);
        editor.commit();
        mAlarmBreakTimeEnabled = enabled;
    }
    private boolean mAlarmBreakTimeEnabled;

    public int getAlarmBreakTimeValue() {
        return mAlarmBreakTimeValue;
    }

    public void setAlarmBreakTimeValue(int minutes) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("AlarmBreakTimeValue", minutes);
        editor.commit();
        mAlarmBreakTimeValue = minutes;
    }
    private int mAlarmBreakTimeValue;

    public boolean getAlarmMaxSpeedEnabled() {
        return mAlarmMaxSpeedEnabled;
    }

    public void setAlarmMaxSpeedEnabled(boolean enabled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AlarmMaxSpeedEnabled", enabled);
        editor.commit();
        mAlarmMaxSpeedEnabled = enabled;
    }
    private boolean mAlarmMaxSpeedEnabled;

    public int getAlarmMaxSpeedValue() {
        return mAlarmMaxSpeedValue;
    }

    public void setAlarmMaxSpeedValue(int speed) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("AlarmMaxSpeedValue", speed);
        editor.commit();
        mAlarmMaxSpeedValue = speed;
    }
    private int mAlarmMaxSpeedValue;

    public boolean getAlarmAvoidCalls() {
        return mAlarmAvoidCalls;
    }

    public void setAlarmAvoidCalls(boolean allowed) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // The preference key is AlarmAllowCalls although the field is mAlarmAvoidCalls.
        editor.putBoolean("AlarmAllowCalls", allowed);
        editor.commit();
        mAlarmAvoidCalls = allowed;
    }
    private boolean mAlarmAvoidCalls;

    public boolean getDriverMode() {
        return mDriverMode;
    }

    private double mResetDriverModeTime;
    private boolean mDriverMode;
    public void setDriverMode(boolean driverMode, int seconds) {
        // Integer division truncates to whole seconds before widening to double, e.g. 12345 ms
        // gives 12.0.
        double time = SystemClock.elapsedRealtime() / 1000;

        mDriverMode = driverMode;
        // A reset time of 0 means driver mode has no automatic reset; any non-positive seconds
        // value selects that.
        if (seconds > 0) {
            mResetDriverModeTime = time + seconds;
        }
        else {
            mResetDriverModeTime = 0;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DriverMode", mDriverMode);
        editor.commit();
    }

    public boolean getPermissionsDone() {
        return mPermissionsDone;
    }
    private void setPermissionsDone(boolean permissionsDone) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("PermissionsDone", permissionsDone);
        editor.commit();
        mPermissionsDone = permissionsDone;
    }

    public Date getLastDriveStopTime() {
        return mLastDriveStopTime;
    }
    public void setLastDriveStopTime(Date time) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // time must not be null; it is stored as epoch milliseconds.
        editor.putLong("LastDriveStopTime", time.getTime());
        editor.commit();
        mLastDriveStopTime = time;
    }
    private Date mLastDriveStopTime;

    public Date getAlarmDriveNotStartedTime() {
        return mAlarmDriveNotStartedTime;
    }
    public void setAlarmDriveNotStartedTime(Date time) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // time must not be null; it is stored as epoch milliseconds.
        editor.putLong("AlarmDriveNotStartedTime", time.getTime());
        editor.commit();
        mAlarmDriveNotStartedTime = time;
    }
    private Date mAlarmDriveNotStartedTime;

    // device pairing

    public void pairDevice(DeviceItem device, String serial, boolean isNonObd) {
        mWorker.updateLocationService();

        // With a serial, only BLE devices are registered directly and no pairing dialog runs; a
        // Bluetooth device with a serial only gets the location and mode updates below.
        if (serial != null) {
            if (device.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth) {
                if (mNetworkBLE != null) {
                    mNetworkBLE.addDevice(serial, device.getDeviceName());
                }
            }
        }
        else if (device.getNetworkType() == DeviceItem.NetworkType.Bluetooth) {
            mNetworkBT.pairDevice(device, new NetworkBT.PairDeviceListener() {
                @Override
                public void onAlreadyBonded() {
                    broadcastPairInfo(true, null);
                }
                @Override
                public void onSuccess() {
                    broadcastPairInfo(true, null);
                }
                @Override
                public void onError() {
                    broadcastPairInfo(false, "Device did not pair");
                }
                @Override
                public void onStop() {
                    broadcastPairInfo(false, "Device not found");
                }
            });
        }
        else if (device.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth) {
            mNetworkBLE.pairDevice(device, new NetworkBLE.PairDeviceListener() {
                @Override
                public void onDone(boolean success) {
                    if (success) {
                        broadcastPairInfo(true, null);
                    }
                    else {
                        broadcastPairInfo(false, "Device not found");
                    }
                }
            });
        }

        updateLocationService();

        // Pairing is passed as the force method so the mode change can take pairing into account
        // even if the resolved mode is unchanged.
        updateServiceMode(StartObdMode.Pairing);
    }

    public void ignoreDiscoveredDevices() {
        if (mNetworkBLE != null) {
            mNetworkBLE.ignoreDiscoveredDevices();
        }
    }
    public void clearIgnoreDiscoveredDevices() {
        if (mNetworkBLE != null) {
            mNetworkBLE.clearIgnoreDiscoveredDevices();
        }
    }

    public JSONObject getDiscoveryInfo() {
        if (mNetworkBLE != null) {
            return mNetworkBLE.getDiscoveryInfo();
        }
        // Without BLE the caller gets null here but an empty array from getBoundDevices.
        return null;
    }

    public JSONArray getBoundDevices() {
        if (mNetworkBLE != null) {
            return mNetworkBLE.getBoundDevices();
        }
        return new JSONArray();
    }

    public void setBoundDevices(JSONArray array) {
        if (mNetworkBLE != null) {
            mNetworkBLE.setBoundDevices(array);
        }
    }

    public void setDevice(Integer type) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Null reloads the stored device id instead of setting one; a missing preference keeps id
        // 0.
        if (type == null) {
            mUsedDeviceId = 0;
            int deviceType = settings.getInt("DeviceUsed", -1);
            if (deviceType != -1) {
                mUsedDeviceId = deviceType;
            }
            return;
        }

        // Compared before the -1 case below, so asking for -1 also flags a change whenever the
        // current id differs from -1.
        if (mUsedDeviceId != type) {
            mIsDeviceChanged = true;
        }
        // -1 only sets a temporary flag and neither persists nor replaces mUsedDeviceId.
        if (type == -1) {
            mTemporaryDeviceMinusOne = true;
        }
        else {
            mUsedDeviceId = type;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("DeviceUsed", type);
            editor.commit();
        }
    }

    private DeviceItem lookupDevice(int type) {
        // Requires mObdExec to be set; returns null when no computer has the id.
        for (DeviceItem item : mObdExec.getComputers()) {
            if (item.getComputerId() == type) {
                return item;
            }
        }
        return null;
    }

    private void updateServiceMode() {
        updateServiceMode(StartObdMode.Default);
    }

    private void updateServiceMode(StartObdMode forceMethod) {
        updateServiceMode(mServicePaused, forceMethod);
    }

    /**
     * Precedence is fixed: not started always gives Stopped, a running OBD session wins over pause
     * state, and in the background a manual stop is ignored, while in the foreground auto-connect
     * also needs no manual stop.
     */
    private void updateServiceMode(boolean paused, StartObdMode forceMethod) {
        if (!mIsStarted) {
            mLogService.logFile("updateServiceMode (1)", true);
            setServiceMode(ObdServiceMode.Stopped, forceMethod);
        }
        else if (mIsObdStarted) {
            mLogService.logFile(String.format("updateServiceMode (2), isObdStarted: %b, isObdCompleted: %b", mIsObdStarted, mIsObdCompleted), true);
            setServiceMode(ObdServiceMode.ObdStarted, forceMethod);
        }
        else if (paused == true) {
            if (mAutoConnectDevice == true) {
                mLogService.logFile("updateServiceMode (3)", true);
                setServiceMode(ObdServiceMode.BackgroundAutoConnect60, forceMethod);
            }
            else {
                mLogService.logFile("updateServiceMode (4)", true);
                setServiceMode(ObdServiceMode.BackgroundStarted, forceMethod);
            }
        }
        else {
            if (mAutoConnectDevice == true && mObdManualStopped == false) {
                mLogService.logFile("updateServiceMode (5)", true);
                setServiceMode(ObdServiceMode.ForegroundAutoConnect60, forceMethod);
            }
            else {
                mLogService.logFile("updateServiceMode (6)", true);
                setServiceMode(ObdServiceMode.ForegroundStarted, forceMethod);
            }
        }
    }

    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    }

    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        // unknown values fall back to Obd
        public static DeviceMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
                default:
                    return Obd;
            }
        }
    }

    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        // unknown values fall back to Default
        public static StartObdMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return Default;
                case 1:
                    return Force;
                case 2:
                    return Pairing;
                case 3:
                    return Restart;
                case 4:
                    return Startup;
                default:
                    return Default;
            }
        }
    }

    private int mAppVersion = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("OBDService", "onStartCommand");

        double start = SystemClock.elapsedRealtime() / 1000;

        mContext = getApplicationContext();
        mApp = EnerfyApp.getSingleton(mContext);

        mGpsLastDistanceCheck = start;

        mAppVersion = 0;
        try {
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // onStartCommand runs for every start request, so setup below runs only once per service
        // instance, while the version lookup and GPS check time above are refreshed on every call.
        if (!mIsStarted) {
            mIsStarted = true;

            mLogService = OBDLogService.getSingleton(this);
            mStateLogService = StateLogService.getInstance(this);
            mNetworkBT = null;
            mNetworkBLE = null;

            mLogService.setLogEnabled(true);
            mLogService.logFile(String.format("OBDService for Android started (app version %d).", mAppVersion), true);

            mInfoReceiver = new InfoReceiver();
            IntentFilter ec = new IntentFilter();
            ec.addAction("eu.brineto.intent.OBD_CONTROL");
            ec.addAction("eu.brineto.intent.BT_HANDLE_DRIVE");
            ec.addAction("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE");
            ec.addAction("eu.brineto.intent.ACTIVITY_EVENT_CHANGE_X");
            // Registered before the first updateServiceMode so control intents sent during startup
            // are received.
            registerReceiver(mInfoReceiver, ec);

            mServiceMode = ObdServiceMode.BackgroundStarted;
            mIsStarted = true;

            // hh is the 12-hour clock with no AM/PM marker, so morning and evening times format
            // alike.
            mTimeFormat = new SimpleDateFormat("hh:mm:ss.SSS");

            mNumUploadedDrives = 0;

            mLastPclStep = 0;
            mLastNetStep = 0;

            mUsedDeviceId = 0;

            reloadSettings();

            // START_STICKY restarts deliver a null intent, and plain starts may have no extras.
            if (intent != null && intent.getExtras() != null) {
                // a new drive data interval passed
                if (intent.getExtras().containsKey("ddInterval")) {
                    // containsKey gates the call, so 300 is used only when the extra exists but is
                    // not an int.
                    setDriveDataInterval(intent.getIntExtra("ddInterval", 300));
                }
            }

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // Defaults to 0 here, whereas setDevice(null) reads with a -1 sentinel; both end at id
            // 0 when nothing is stored.
            int deviceType = settings.getInt("DeviceUsed", 0);
            mUsedDeviceId = deviceType;
            // Null when no known computer has this id.
            mTryDevice = lookupDevice(mUsedDeviceId);

            // init obd execution
            obdThreadStartup();

            // init service
            updateServiceMode(StartObdMode.Startup);

            // update notification
            setForegroundService(0, 0);
        }

        // Asks Android to recreate the service after the process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards a destroy without a prior start, when mLogService and the worker objects were
        // never created.
        if (!mIsStarted) {
            return;
        }

        // Cleared before updateServiceMode below so the mode resolves to Stopped; moving this
        // after that call would keep the previous mode.
        mIsStarted = false;

        // stop obd execution
        obdThreadStop();

        updateServiceMode();

        mLogService.logFile("OBDService for Android stopped (stop).", true);
    }
}
