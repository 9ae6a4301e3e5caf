package org.brineto.enerfy;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.NetworkManager;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolELM;
import org.brineto.enerfy.obd.ProtocolGoPoint;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.ProtocolOBD2;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.VehicleDbAdapter;

/**
 * Service that manages the OBD network and protocol managers and the drives recorded through them.
 */
public class OBDService extends Service {
    private EnerfyApp mApp;
    private Context mContext;
    private NotificationManager mNoteMgr;

    // Start and Stop information handling
    private boolean mObdManualStopped;
    private boolean mIsStarted;
    private boolean mIsObdStarted;
    private boolean mIsObdConnected;
    private boolean mIsObdCompleted;

    private boolean mServicePaused;
    private double mConnectionLostTime;
    private int mTryCount;
    private int mBreakWithinSeconds;
    private ObdServiceMode mServiceMode;
    private DeviceMode mPrelDeviceMode;
    private DeviceMode mDeviceMode;
    private double mLastBreakTime;
    private BreakRuleType mLastBreakRule;

    /**
     * Volatile because it is read and replaced from the background handler as well as the caller's
     * thread.
     */
    private volatile DriveItem mCurrentDrive;

    private boolean mAlarmHighUsageAlerted;
    private boolean mAlarmHighDivisionAlerted;

    // main database object;
    private VehicleDbAdapter mVehicleDb;

    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;
    private Object mWorkerLoopSync;
    private OBDLogService mLogService;
    private SimpleDateFormat mTimeFormat;
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;
    private ArrayList<NetworkManager> mNetworkMgrs;
    private ArrayList<ProtocolManager> mProtocolMgrs;
    private ProtocolManager mLastConnectedManager;
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;
    private MyBTDevices mBTDevices;
    private boolean mDeviceListLoaded;                                                                   // related to mObdExec
    private boolean mObdExecDownloaded;                                                                   // related to mObdExec
    private boolean mObd2BinDownloaded;
    private boolean mDeviceUploaded;

    // Drive device catagory
    private int mDriveMode;
    private DeviceItem mTryDevice;
    private int mUsedDeviceId;
    private OBDExecution mObdExec;
    private JSONObject mLastKnownSamples;
    private double mTravelDistance;
    private short mLastMaxNetStep;
    private short mLastMaxPclStep;
    private String mObdExecFileName;
    private String mObd2BinFileName;
    private boolean mIsDeviceChanged;
    private boolean mTemporaryDeviceMinusOne;

    private Thread mWorkerLooperThread;
    private WorkerLooper mWorker;
    private PidHead mActiveHead;
    private OBDExecution mActiveExec;
    private Location mLastStartLocation;
    private Location mLastLocation;
    private Location mLastGpsLocation1;
    private Location mLastGpsLocation2;
    /**
     * Reset together with the start and end indexes in setServiceMode.
     */
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;
    private double mGpsLastDistanceCheck;
    private boolean mPermissionsDone;

    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedAlerted;
    private InfoReceiver mInfoReceiver;

    private PowerManager.WakeLock mWakeLock;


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

        /**
         * Unknown values fall back to Obd.
         */
        public static DeviceMode fromInteger (int value) {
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

    public enum BreakRuleType {
        NoBreak(0),
        LostConnection(1),
        IdleExceeded(2),
        ZeroExceeded(3),
        SameRpmExceeded(4),
        SameSpot(5),
        Startup(100);


        private int numVal;

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Looks up by declaration position, not by numVal: 0 to 6 are accepted, so 6 gives Startup
         * and 100 gives NoBreak. Negative or larger values also give NoBreak.
         */
        public static BreakRuleType valueOf(int value) {
            BreakRuleType[] types = BreakRuleType.values();
            if (value >=0 && value < types.length) {
                return types[value];
            }
            return BreakRuleType.NoBreak;
        }

    }

    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        /**
         * Unknown values fall back to Default.
         */
        public static StartObdMode fromInteger (int value) {
            switch(value) {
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
            }
            return Default;
        }
    }

    /**
     * A Default request is a no-op if nothing changed (same mode, device not changed) or if a
     * drive is running. Force, Pairing, Restart and Startup always go through.
     */
    private void setServiceMode(final ObdServiceMode serviceMode, final StartObdMode mode) {
        if ((serviceMode == mServiceMode) && (mode == StartObdMode.Default) &&  !mIsDeviceChanged
            || (mode == StartObdMode.Default) && (mCurrentDrive != null)) {
            return;
        }

        Runnable startRunnable;

        // Whole seconds: the milliseconds are divided as a long before the cast, so 12345 ms gives
        // 12.0.
        double now = (double) (SystemClock.elapsedRealtime() / 1000);
        final ObdServiceMode lastServiceMode = mServiceMode;

        // auto-connect modes are only taken over when logged in
        boolean isLoggedIn = mApp.isLoggedIn();

        // ObdStarted and the two auto-connect modes are only stored while logged in; any other
        // mode is always stored.
        if (isLoggedIn || (serviceMode != ObdServiceMode.ObdStarted &&
                serviceMode != ObdServiceMode.BackgroundAutoConnect60 &&
                serviceMode != ObdServiceMode.ForegroundAutoConnect60)) {

            mServiceMode = serviceMode;
        }

        mTryDevice = lookupDevice(mUsedDeviceId);

        mLogService.logFile(String.format("setServiceMode: %d, %d, %d, %d",
                serviceMode.ordinal(), mode.ordinal(), mUsedDeviceId, mDeviceMode.ordinal()), true);

        // Electric and BTDeviceNonObd count as OBD here; only NonObd does not.
        boolean isObdMode = mDeviceMode != DeviceMode.NonObd;

        if (isLoggedIn && (mode == StartObdMode.Pairing
                || mode == StartObdMode.Restart
                || serviceMode == ObdServiceMode.ObdStarted
                || (isObdMode && (serviceMode == ObdServiceMode.BackgroundAutoConnect60
                                || serviceMode == ObdServiceMode.ForegroundAutoConnect60)))) {

            // the previous mode already had the managers running
            boolean isFirstAfterObdStart = lastServiceMode == ObdServiceMode.ObdStarted
                    || lastServiceMode == ObdServiceMode.BackgroundAutoConnect60
                    || lastServiceMode == ObdServiceMode.ForegroundAutoConnect60;

            // The device flag takes priority: it switches to NonObd, marks the OBD step done and
            // starts a drive on the background handler without starting any managers.
            if (mTemporaryDeviceMinusOne) {
                mDeviceMode = DeviceMode.NonObd;
                mPrelDeviceMode = mDeviceMode;
                mIsObdCompleted = true;
                mWorker.updateLocationService();
                mBgMsgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDrive(false);
                    }
                });
            }

            else if (mCurrentDrive == null || mode != StartObdMode.Default) {
                // Managers already run from the previous ObdStarted or auto-connect mode, so only
                // the fast-connect flag is updated instead of a restart.
                if (isFirstAfterObdStart && !mIsDeviceChanged && mode == StartObdMode.Default) {
                    updateNetManagers(mTryDevice, serviceMode);
                } else {
                    // A full restart resets the retry and break bookkeeping; the break window
                    // starts at 300 seconds.
                    mPrelDeviceMode = DeviceMode.Obd;
                    mIsObdCompleted = false;
                    mTryCount = 0;
                    mBreakWithinSeconds = 300;
                    mConnectionLostTime = 0;
                    mLastMaxNetStep = 0;
                    mLastMaxPclStep = 0;
                    mLastBreakRule = BreakRuleType.NoBreak;
                    mLastBreakTime = 0;

                    startStartupCountdown();


                    startRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Only Pairing ends the current drive while stopping; other modes keep
                            // it.
                            stopManagers(mode == StartObdMode.Pairing);
                            Log.e("OBDService", "startOBD - OBD mode");
                            startManagers(mTryDevice, serviceMode);
                        }
                    };

                    mBgMsgHandler.removeCallbacks(startRunnable);
                    mBgMsgHandler.post(startRunnable);
                }
            }
        } else {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ends the current drive unless this is the Startup call. The inner post
                    // queues the mIsObdCompleted reset behind messages already waiting on the
                    // handler.
                    stopManagers(mode != StartObdMode.Startup);
                    mWorker.updateLocationService();
                    mBgMsgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsObdCompleted = false;
                        }
                    });
                }
            });

            mFgMsgHandler.removeMessages(10);
        }

        // The GPS distance tracking is reset on every call that gets past the early return,
        // whichever branch ran. The device-changed and device flags are consumed here.
        for(int i=0; i<mGpsDistances.length; i++) mGpsDistances[i] = 0;
        mGpsDistanceStartIx = mGpsDistanceEndIx = 0;
        mGpsLastDistanceCheck = now;
        mLastGpsLocation1 = mLastGpsLocation2 = null;
        mIsDeviceChanged = false;
        mTemporaryDeviceMinusOne = false;
        mWorker.updateLocationService();

        notifyObdStep();
    }

    /**
     * Does nothing if a drive already exists or the app is external, so repeated calls cannot
     * start a second drive.
     */
    private void startDrive(boolean driveOk) {
        if (mCurrentDrive != null) {
            return;
        }
        if (mApp != null && mApp.isExternalApp()) {
            return;
        }

        // update device mode
        mDeviceMode = mPrelDeviceMode;
        mLogService.logFile(String.format("New drive is started with deviceMode %d, driveOk %b", mDeviceMode.ordinal(), driveOk) , true);

        EnerfyApp.getSingleton(this).logBatteryInfo();
        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0;

        Date startTime = new Date();
        endCurrentDrive(false, "startDrive");

        mCurrentDrive = newDrive(mActiveHead, mActiveExec, driveOk, startTime, startTime);

        // Once a drive runs, the other managers are stopped. BTDeviceNonObd stops all but App2Car,
        // OBD and Electric keep the last connected manager, and NonObd touches none.
        if (mDeviceMode != DeviceMode.NonObd) {
            if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
                stopManagersExceptApp2Car();
            } else {
                stopManagersExcept(mLastConnectedManager);
            }
        }

        checkActivityAndMotion();

        mWorker.updateLocationService();
        broadcastStartChanged();
    }

    public void startObd(StartObdMode startMode) {
        mLogService.logFile(String.format("OBDService for Android started (startObd with mode %d).", startMode.ordinal()), true);
        mIsObdStarted = true;
        mObdManualStopped = false;
        mLastStartLocation = mLastLocation;

        updateServiceMode(startMode);
        broadcastStartChanged();

        handleBTChanges();
    }

    public void stopObd(boolean manuallyStopped) {
        mLogService.logFile(String.format("OBDService for Android stopped (stopObd, manualStopped:%b).", manuallyStopped), true);
        mIsObdStarted = false;
        stopStartupCountdown();

        // In the new app an OBD-type drive is ended and restarted on the background handler
        // instead of stopping the service. Obd restarts with driveOk false and Electric with true.
        // While logged in the service mode is left unchanged.
        if (mApp.isNewApp() && mDeviceMode != DeviceMode.NonObd && mCurrentDrive != null) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    forceStopDrive();
                    if (mApp.isLoggedIn() && mBTDevices.deviceConnected() != null) {
                        if (mDeviceMode == DeviceMode.Obd) {
                            startDrive(false);
                        } else if (mDeviceMode == DeviceMode.Electric) {
                            startDrive(true);
                        }
                    }
                }
            });
            if (mApp.isLoggedIn()) {
                return;
            }
        }

        mObdManualStopped = manuallyStopped;

        // Set directly so the Force update below starts from ForegroundStarted.
        mServiceMode = ObdServiceMode.ForegroundStarted;
        endCurrentDrive(true, "stopObd called");
        updateServiceMode(StartObdMode.Force);
        broadcastStartChanged();
    }

    public void stopObd() {
        stopObd(true);
    }

    /**
     * A stored -1 or a missing key means no device and is returned as null.
     */
    public Integer getLastDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = prefs.getInt(("DeviceUsed"), -1);
        return id == -1 ? null : id;
    }

    /**
     * Needs mObdExec to be loaded. Returns null when no id is stored or no computer has that id.
     */
    public DeviceItem getLastDevice() {
        Integer deviceId = getLastDeviceId();
        if (deviceId != null) {
            for (DeviceItem device : mObdExec.getComputers()) {
                if (device.getComputerId() == deviceId) return device;
            }
        }
        return null;
    }

    /**
     * Managers are appended to mNetworkMgrs and mProtocolMgrs, so stopManagers must run first or
     * they are doubled. With a null device every network and protocol is started.
     */
    private void startManagers(final DeviceItem device, final ObdServiceMode serviceMode) {
        mLogService.logFile(String.format("startManagers - %s (1)", mTimeFormat.format(new Date()) ), true);

        // Under the new permission mode nothing is started until permissions are done.
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }

        boolean fastConnect = (serviceMode == ObdServiceMode.ObdStarted);

        startNetworks();
        mObdExec = loadObdExecution();


        if (device == null || (device.getNetworkType() == DeviceItem.NetworkType.Bluetooth && mNetworkBT != null)) {
            mNetworkMgrs.add(mNetworkBT);

            if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.ELM) {
                ProtocolELM netELM = new ProtocolELM(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler);
                mProtocolMgrs.add(netELM);
            }

            if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.GoPoint) {
                ProtocolGoPoint netGP = new ProtocolGoPoint(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler);
                mProtocolMgrs.add(netGP);
            }

            if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.OBD2) {
                ProtocolOBD2 netOBD2 = new ProtocolOBD2(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler);
                mProtocolMgrs.add(netOBD2);
            }
        }

        if (device == null || (device.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth && mNetworkBLE != null)) {
            mNetworkMgrs.add(mNetworkBLE);

            if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.OBD22) {
                ProtocolOBD22 netOBD22 = new ProtocolOBD22(mContext, mNetworkBLE, mLogService, mDriveMode, mObdExec, mBgMsgHandler);
                mProtocolMgrs.add(netOBD22);
            }
        }

        if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.External) {
            mWorker.updateLocationService();
        }

        // Every protocol gets the execution and every network its device list and fast-connect
        // flag before any protocol is started.
        for (ProtocolManager protMgr: mProtocolMgrs) {
            protMgr.setExec(mObdExec);
        }
        for (NetworkManager netMgr: mNetworkMgrs) {
            // Each network receives only the devices of its own network type.
            netMgr.setDeviceList(filterDeviceItems(netMgr.getNetworkType()));
            netMgr.setFastConnect(fastConnect);
        }
        for (ProtocolManager protMgr: mProtocolMgrs) {
            protMgr.setProtocolListener(mProtocolListener);
            protMgr.start();
        }
        resetRealtimeValues();
        broadcastStartChanged();
    }

    /**
     * Only the fast-connect flag changes; no manager is added, removed or restarted.
     */
    private void updateNetManagers(final DeviceItem device, final ObdServiceMode serviceMode) {
        boolean fastConnect = (serviceMode == ObdServiceMode.ObdStarted);
        for (NetworkManager netMgr: mNetworkMgrs) {
            netMgr.setFastConnect(fastConnect);
        }
    }

    /**
     * The drive is ended only when manuallyStopped is true. Both manager lists are emptied so the
     * next startManagers builds them anew.
     */
    private void stopManagers(boolean manuallyStopped) {
        Log.e("OBDService", String.format("stopManagers - %s (1)", mTimeFormat.format(new Date()) ) );
        if (manuallyStopped) {
            endCurrentDrive(true, "stopManagers");
        }
        mActiveHead = null;
        mActiveExec = null;
        mIsObdConnected = false;
        mLastStartLocation = null;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0;

        for (ProtocolManager protMgr: mProtocolMgrs) {
            protMgr.stop(true);
        }
        mProtocolMgrs.clear();
        mNetworkMgrs.clear();
    }

    /**
     * Creates the json, bin and drives folders under the internal files dir if they are missing,
     * and records the OBD execution and binary file paths.
     */
    private void initFileNames() {

        // Temp OBDExec location
        File fNewDir = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), "json"));
        if (!fNewDir.exists())
            fNewDir.mkdirs();
        mObdExecFileName = fNewDir.getAbsolutePath() + "/obd.json";


        // OBD2 binary location
        File fNewDir2 = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), "bin"));
        if (!fNewDir2.exists())
            fNewDir2.mkdirs();
        mObd2BinFileName = fNewDir2.getAbsolutePath() + "/iOBD2.bin";

        // Drives location
        File fNewDir3 = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), "drives"));
        if (!fNewDir3.exists())
            fNewDir3.mkdirs();
    }

    /**
     * mObdExec and mLogService must already be set. mWorkerLoopSync is created before the worker
     * thread starts, so the thread can signal on it.
     */
    private void obdThreadStartup() {
        mWorkerLoopSync = new Object();
        mFgMsgHandler = new ForegroundMsgHandler();
        addNotifications();
        mNoteMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mVehicleDb = new VehicleDbAdapter(this);
        mVehicleDb.open();
        mBTDevices = MyBTDevices.getInstance(getApplicationContext());
        mLogService.logFile(String.format("BT Devices from startup: %s", mBTDevices.allDevices().toString()), true);
        mActReMa = ActivityRecognitionManager.getInstance(new Handler(), getApplicationContext());
        mAccMgr = AccelerometerManager.getInstance(getApplicationContext());
        mLastKnownSamples = new JSONObject();
        mTravelDistance = 0;
        mPrelDeviceMode = DeviceMode.Obd;
        // Default is BTDeviceNonObd. A running drive restores its own mode; otherwise any saved
        // device with a peripheral switches to Obd.
        mDeviceMode = DeviceMode.BTDeviceNonObd;
        mLastConnectedManager = null;
        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;

        // A non-empty computer list counts as the device list already being loaded.
        if (mObdExec.getComputers().size() > 0) {
            mDeviceListLoaded = true;
            notifyObdStep();
        }

        mWorker = new WorkerLooper();
        mWorkerLooperThread = new Thread(mWorker);
        mWorkerLooperThread.start();

        if (mCurrentDrive != null) {
            mDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
        } else {
            // a known peripheral means an OBD device
            try {
                JSONArray myDevices = mBTDevices.getMyDevices();
                for (int i = 0; i < myDevices.length(); i++) {
                    if (!myDevices.getJSONObject(i).isNull("peripheral")) {
                        mDeviceMode = DeviceMode.Obd;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // wait for the worker thread to signal it is running
        synchronized (mWorkerLoopSync) {
            try {
                mWorkerLoopSync.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mWorker.startObdTimers();
        mApp.isLoggedIn();
        handleBTChanges();
        checkActivityAndMotion();
        notifyObdStep();
    }

    /**
     * Order matters: the receiver goes first, and managers stop and the drive ends while the
     * background handler still exists. The looper is then quit so the worker thread ends and join
     * returns. The database is closed last.
     */
    private void obdThreadStop() {
        unregisterReceiver(mInfoReceiver);
        stopManagers(true);
        mBgMsgHandler.getLooper().quit();
        try {
            mWorkerLooperThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mVehicleDb.close();
    }

    /**
     * Ignored before the service has started. Pausing also clears the manual-stop flag so a later
     * start is not blocked by it.
     */
    public void pauseService() {
        if (!mIsStarted) {
            return;
        }
        mBgMsgHandler.sendEmptyMessage(7);
        mServicePaused = true;
        mObdManualStopped = false;
        updateServiceMode(StartObdMode.Default);
    }

    /**
     * Ignored before the service has started.
     */
    public void resumeService() {
        if (!mIsStarted) {
            return;
        }
        mBgMsgHandler.sendEmptyMessage(6);
        mServicePaused = false;
        updateServiceMode(StartObdMode.Default);
        broadcastBTStatusUpdates();
    }

    /**
     * Ignored before the service has started. A new log is begun before the background handler is
     * woken.
     */
    public void wakeupFromPush() {
        if (!mIsStarted) {
            return;
        }
        mLogService.initNewLog();
        mBgMsgHandler.sendEmptyMessage(8);
    }

    public void logUserId() {
        // A user id of 0 is logged as nil.
        if (mApp.getUserId() == 0) {
            mLogService.logFile("active userId: nil", true);
        } else {
            mLogService.logFile(String.format("active userId: %d", mApp.getUserId()), true);
        }
    }

    /**
     * The lock is created once and kept until undoWakeLock clears it. A partial wake lock keeps
     * the CPU running with the screen off.
     */
    private void doWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Enerfy:OBDService");
        }
        mWakeLock.acquire();
    }

    private void undoWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * IMPORTANCE_NONE keeps the channel silent and hidden. Creating a channel whose id already
     * exists does not reset it, so repeated calls are harmless. NotificationChannel needs API 26
     * or later.
     */
    private String createNotificationChannel() {
        String channelId = "channel1";
        String channelName = "OBDService";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(false);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
