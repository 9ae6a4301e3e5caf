package org.brineto.enerfy;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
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
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.NetworkManager;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;

public class OBDService extends Service {

    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    public final static String OBD_SEND_COMMAND = "eu.brineto.intent.OBD_SEND_COMMAND";
    public final static String OBD_CONTROL = "eu.brineto.intent.OBD_CONTROL";
    public final static String OBD_BACKGROUND_WORK = "eu.brineto.intent.OBD_BACKGROUND_WORK";
    public final static String OBD_SAMPLE_INTENT = "eu.brineto.intent.OBD_SAMPLE";
    public final static String ALERT_INFO_INTENT = "eu.brineto.intent.OBD_alert_info";
    public final static String BT_STATUS_UPDATE = "eu.brineto.intent.BT_STATUS_UPDATE";
    public final static String OBD_VIN_INTENT = "eu.brineto.intent.OBD_VIN";
    public final static String OBD_BREAK_INTENT = "eu.brineto.intent.OBD_BREAK";
    public final static String OBD_STATE_INTENT = "eu.brineto.intent.OBD_STATE";
    public final static String OBD_STEP_INTENT = "eu.brineto.intent.OBD_STEP";
    public final static String OBD_SCAN_INTENT = "eu.brineto.intent.OBD_SCAN";
    public final static String OBD_PAIR_INTENT = "eu.brineto.intent.OBD_PAIR";
    public final static String OBD_DEVICE_INTENT = "eu.brineto.intent.OBD_DEVICE";
    public final static String OBD_UPLOAD_PROGRESS_INTENT = "eu.brineto.intent.OBD_UPLOAD_PROGRESS";
    public final static String OBD_UPLOAD_DONE_INTENT = "eu.brineto.intent.OBD_UPLOAD_DONE";
    public final static String BIND_INSURANCE_INTENT = "eu.brineto.intent.OBD_bind_insurance";
    public final static String OBD_START_CHANGE_INTENT = "eu.brineto.intent.OBD_START_CHANGE";
    public final static String OBD_INVALID_DRIVE = "eu.brineto.intent.OBD_INVALID_DRIVE";
    public static final String JSON_DIRECTORY = "json";
    public static final String DRIVE_DIRECTORY = "drives";
    public static final String BIN_DIRECTORY = "bin";
    public static enum ObdServiceMode {
        Stopped, BackgroundStarted, BackgroundAutoConnect60,
        ForegroundStarted, ForegroundAutoConnect60,
        ObdStarted,
    }
    public static enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;
        /**
         * Maps 0 to 3 in declaration order.
         */
        public static DeviceMode fromInteger(int x) {
            switch(x) {
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
            }
            // Any other value falls back to Obd.
            return Obd;
        }
    }
    public static enum BreakRuleType {
        NoBreak(0), LostConnection(1), IdleExceeded(2),
        ZeroExceeded(3), SameRpmExceeded(4), SameSpot(5), Startup(100);

        private int numVal;
        /**
         * Looks up by declaration position, not by numVal. Positions 0 to 6 map in order, so 6
         * gives Startup. Any other value gives NoBreak, including 100, which is Startup's numVal.
         */
        public static BreakRuleType valueOf(int x)
        {
            BreakRuleType[] v = BreakRuleType.values();
            if (x >= 0 && x < v.length)
                return v[x];

            return NoBreak;
        }

        BreakRuleType(int numVal)
        {
            this.numVal = numVal;
        }

        public int getNumVal()
        {
            return numVal;
        }
    }
    private static final String TAG = "OBDService";
    private final static int NOTIFICATION_ID = 1;
    private final static String WAKELOCK_KEY = "Enerfy:OBDService";
    private static final boolean DEBUG_MODE = true;
    private static final boolean MANUAL_MODE = true;

    private boolean mDriverMode;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private ObdServiceMode mServiceMode;
    private DeviceMode mDeviceMode;
    private int mDriveMode;
    private DeviceMode mPrelDeviceMode;
    private EnerfyApp mApp;
    private int mUsedDeviceId;
    private OBDLogService mLogService;
    private VehicleDbAdapter mVehicleDb;
    private DeviceItem mLastEventDevice;
    private MyBTDevices mBTDevices;
    private ProtocolManager mLastConnectedManager;
    private NotificationManager mNoteMgr;
    private boolean mPermissionsDone;
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;


    private Object mWorkerLoopSync;
    private WorkerLooper mWorker;
    private BackgroundMsgHandler mBgMsgHandler;
    private ForegroundMsgHandler mFgMsgHandler;
    private InfoReceiver mInfoReceiver;
    private Thread mWorkerLooperThread;
    private short mLastNetStep;

    /**
     * Hands out the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public OBDService getService() {
            // Return this instance so clients can call public methods
            return OBDService.this;
        }
    }
    // samples in a row received without a location
    private int mNoLocationSampleCounter = 0;
    private final IBinder mBinder = new LocalBinder();
    private short mLastMaxNetStep;
    private boolean mBoxRemoved;
    private ProtocolManager.ProtocolListener mProtocolListener = new ProtocolManager.ProtocolListener() {
        @Override
        public void onSample(ProtocolManager sender, SampleItem sample) {
            // Counts consecutive samples without a fix. Resetting after the log writes the message
            // again only after another 20, e.g. at samples 20, 40 and 60 of one gap.
            if(mLastSampleLocation == null)
                mNoLocationSampleCounter++;
            else mNoLocationSampleCounter = 0;

            if(mNoLocationSampleCounter >= 20) // At least 20 samples must be without location to trigger
            {
                mLogService.logFile(true, "No location for 20 consecutive samples");
                mNoLocationSampleCounter = 0;
            }
            Double lat = null, lng = null, speed = null;
            // The field is read once so latitude, longitude and speed all come from the same fix.
            Location sampleLocation = mLastSampleLocation;
            if (sampleLocation != null) {
                lat = sampleLocation.getLatitude();
                lng = sampleLocation.getLongitude();
                // For example, 10 m/s becomes 36 km/h.
                speed = sampleLocation.getSpeed() * 3.6; // m/s -> km/h
            }
            // Stay null when there is no fix.
            sample.setGpsLatitude(lat);
            sample.setGpsLongitude(lng);
            sample.setGpsSpeed(speed);

            // Location is attached before the login check. When logged out, the sample is neither
            // broadcast nor processed.
            if (!mApp.isLoggedIn())
            {
                resetRealtimeValues();
                return;
            }

            // In NonObd mode, startDrive runs on every sample.
            if(mDeviceMode == DeviceMode.NonObd){
                startDrive(false);
            }

            broadcastSample(mCurrentDrive, sample);

            processNewSample(sample, sender);
        }

        @Override
        public void onVin(ProtocolManager sender, String vin, String serialNo, String UUID, boolean boxRemoved, JSONArray recentTravels, final int step) {
            mLogService.logFile(String.format("vin %s, serialNo: %s, boxRemoved: %b", vin, serialNo, boxRemoved), true);
            // Token is read once here, so both background threads use the token current at this
            // callback.
            final String authToken = mApp.getAuthToken();
            mVin = vin;
            mSerialNo = serialNo;
            mBoxRemoved = boxRemoved;
            broadcastVin(mVin, mSerialNo, UUID);

            if (sender.getObdProtocolType() == DeviceItem.ProtocolType.OBD22) {
                final ProtocolOBD22 obd22 = (ProtocolOBD22) sender;
                if(step == 2){
                    // The travel-id fetch below runs whatever the electric check returns. Only a
                    // result of 0 triggers the bind-insurance broadcast.
                    int electricCheck = isElectricCheck(sender, serialNo, UUID);
                    if(electricCheck == 1) { // confirmed electric
                        // On step 2, the mode switches only while a drive is running in Obd mode.
                        // notifyObdStep and updateDrive run even when it does not switch.
                        if (mCurrentDrive != null && mDeviceMode == DeviceMode.Obd) {
                            mPrelDeviceMode = mDeviceMode = DeviceMode.Electric;
                        }
                        notifyObdStep();
                        updateDrive(mCurrentDrive, true, null, null);
                    } else if( electricCheck == 0) // not known as electric - ask to bind insurance
                        try {
                            broadcastBindInsurance(serialNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    // fetch the id of the last uploaded travel
                    new Thread(new Runnable() {
                        public void run() {
                            DriveService driveService = new DriveService(OBDService.this, authToken);
                            try {
                                mLogService.logFile("driveService.getTravelData", true);
                                int travelId = driveService.getTravelData(serialNo);
                                // On failure, only a log line is written, and the uploaded travel
                                // id is left as it was.
                                obd22.setUploadedTravelId(travelId);
                                mLogService.logFile(String.format("driveService.getTravelData result %d", travelId), true);
                            } catch (Exception ex) {
                                mLogService.logFile("driveService.getTravelData failed", true);
                            }
                        }
                    }).start();
                }


                if(step == 3){
                    // Step 3 switches to Electric unconditionally, without the drive or mode
                    // checks used on step 2.
                    mPrelDeviceMode = mDeviceMode = DeviceMode.Electric;
                    notifyObdStep();
                    updateDrive(mCurrentDrive, true, null, null);
                }
                if(step == 4){ // new travels
                    if(recentTravels.length() > 0){
                        try {
                            // The last array element is taken as the newest travel. A missing
                            // travelId throws before any thread starts, so nothing is posted.
                            int lastTravelId = recentTravels.getJSONObject(recentTravels.length() - 1).getInt("travelId");
                            new Thread(new Runnable() {
                                public void run() {
                            DriveService driveService = new DriveService(OBDService.this, authToken);
                            try {
                                mLogService.logFile("driveService.postTravelData", true);
                                driveService.postTravelData(serialNo, recentTravels);
                                mLogService.logFile("driveService.postTravelData success", true);
                                // Travels are cleared only after a successful post. On failure
                                // they stay with the device for a later step 4.
                                obd22.clearTravelsIncluding(lastTravelId);
                            } catch (Exception ex) {
                                mLogService.logFile("driveService.postTravelData failed", true);
                            }
                                }
                            }).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public int isElectricCheck(ProtocolManager sender, String serialNo, String UUID) {
            for (EnerfyUserProfile.Insurance item : mApp.getUserProfile().getInsurances())
                if (item.getSerialNo() != null && item.getSerialNo().equals(serialNo))
                    if( item.getConnectionType() == 2)
                        return 1; // confirmed electric
            if (mNetworkBLE != null) {
                try {
                    JSONArray boundDevices = mNetworkBLE.getBoundDevices();
                    for (int i = 0; i < boundDevices.length(); i++) {
                        JSONObject device = boundDevices.getJSONObject(i);
                        // getString and getBoolean throw if a key is missing. That stops the scan
                        // of the remaining devices, and the method falls through to 0.
                        if (device.getString("uuid").equals(UUID) && device.getBoolean("isElectric")) {
                            return 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mNetworkBT != null) {
                // classic Bluetooth devices are not checked
            }
            return 0; // unknown
        }

        @Override
        public void onConnect(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device) {
            mLogService.logFile("Got contact with device", true);
            sender.getObdProtocolType();
            // Every connect resets the preliminary mode to Obd. The VIN steps may set it to
            // Electric again afterwards.
            mPrelDeviceMode = DeviceMode.Obd;

            mLastConnectedManager = sender;

            notifyObdStep();

            broadcastDeviceUpdate();
            mIsObdConnected = true;

            // Cleared again on lost contact, so it only holds a location while a device is
            // connected.
            mLastStartLocation = mLastLocation; // calc location distance later

            // A device not in the stored list is never marked connected.
            JSONObject jsonArgs = mBTDevices.getDeviceWithAddress(device.getUuidString());
            if(jsonArgs != null){
                try {
                    jsonArgs.put("connected", true);
                    mBTDevices.addWithObject(jsonArgs);
                    Log.d(TAG, "!!!!! OnConnect with device: " + jsonArgs.get("deviceName"));
                } catch (JSONException e) {
                    Log.d(TAG, "onConnect", e);
                }
            }
            handleBTChanges();

            int recognizedDeviceId = device.getComputerId();

            setFixedDevice(recognizedDeviceId);

            // must be after setting fixed device
            mWorker.updateLocationService();
            // Connecting starts a drive only when none is in progress.
            if (mCurrentDrive == null)
                startDrive(false);
        }

        @Override
        public void onConnectFailed(ProtocolManager sender, DeviceItem.NetworkType netType, Exception ex) {

            if (mTryDevice != null &&
                    mTryDevice.getProtocolType() == sender.getObdProtocolType()) {
                mTryDevice.getNetworkType();
            }
        }

        @Override
        public void onLostContact(ProtocolManager sender, DeviceItem.NetworkType netType) {
            mLogService.logFile("Lost contact with device", true);
            try {
                JSONObject jsonArgs = mBTDevices.deviceConnected();
                if(jsonArgs != null) {
                    jsonArgs.put("connected", false);
                    mBTDevices.addWithObject(jsonArgs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resetRealtimeValues();

            mIsObdConnected = false;
            // Zeroing both steps means the first state change after reconnecting never counts as a
            // try.
            mLastNetStep = 0;
            mLastPclStep = 0;
            mLastStartLocation = null;
            handleBTChanges();
            // Drives with a user id keep running after lost contact. Only drives without one end
            // here.
            if (mCurrentDrive != null)
                if(mCurrentDrive.getUserId() == null) // only invalid drives end on lost contact
                {
                    endCurrentDrive(true, "lost contact in non-valid drive");
                }
        }

        @Override
        public void onTemporaryDown(ProtocolManager sender, DeviceItem.NetworkType netType) {
        }

        @Override
        public void onStateChange(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device,
                                  String nStateDesc, short netStep, short maxNetStep, DeviceItem.ProtocolType obdPclType,
                                  short ecuPclType, String pStateDesc, short pclStepNumber, short maxPclSteps) {

            // A step lower than the previous event means the network or protocol sequence
            // restarted, and that counts as one more try. For example, net step 3 followed by net
            // step 1 adds 1 to mTryCount.
            if(netStep < mLastNetStep || pclStepNumber < mLastPclStep)
                ++mTryCount;

            mLastNetworkType = netType;
            mLastEventDevice = device;
            mLastNStateDesc = nStateDesc;
            // BTDeviceNonObd always stores net step 2. In that mode, a later reported net step of
            // 0 or 1 still counts as a try at the check above.
            mLastNetStep = (mDeviceMode == DeviceMode.BTDeviceNonObd) ? 2 : netStep;
            mLastMaxNetStep = maxNetStep;
            mLastObdPclType = obdPclType;
            mLastEcuPclType = ecuPclType;
            mLastPStateDesc = pStateDesc;

            mLastPclStep = pclStepNumber;
            mLastMaxPclStep = maxPclSteps;
            // Only the protocol state text is logged, not the network state text.
            if(pStateDesc != null) {
                mLogService.logFile(mLastPStateDesc, false);
            }

            notifyObdStep();
        }
    };
    private boolean mIsObdStarted;
    private Context mContext;
    private boolean mTemporaryDeviceMinusOne;
    private int mTryCount;
    private double mStartupStartTime;
    private NetworkBLE mNetworkBLE;
    private String mVin;
    private String mSerialNo;
    private StateLogService mStateLogService;
    private DeviceItem mFixedDevice;
    /**
     * volatile so a drive set or cleared on one thread is seen by the listener callbacks and
     * runnables on other threads.
     */
    private volatile DriveItem mCurrentDrive;
    private boolean mIsGpsCompleted;
    private boolean mIsObdCompleted;
    private int mNumFinishedDrives;
    private int mNumUploadedDrives;
    private PidHead mActiveHead;
    private Location mLastLocation;
    private JSONObject mLastKnownSamples;
    private Location mLastStartLocation;
    private boolean mIsObdConnected;
    private boolean mDriveAudioActive;
    private NetworkBT mNetworkBT;
    private SampleItem mLatestSample;
    private long mLatestRowId;
    private String mLastPStateDesc;
    private String mLastNStateDesc;
    private DeviceItem.ProtocolType mLastObdPclType;
    private short mLastEcuPclType;
    private DeviceItem.NetworkType mLastNetworkType;
    private OBDExecution mActiveExec;
    private SampleItem mLastSample;
    private boolean mIsStarted;
    private boolean mIsDeviceChanged;
    private boolean mObd2BinDownloaded;
    private String mObd2BinFileName;
    private boolean mObdExecDownloaded;
    private String mObdExecFileName;

    private OBDExecution mObdExec;
    private boolean mAlarmBreakTimeEnabled;
    private int mAlarmBreakTimeValue;
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedEnabled;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighUsageAlerted;
    private boolean mAlarmHighDivisionAlerted;
    private boolean mAlarmAvoidCalls;
    private MediaPlayer mMediaPlayer;
    private SimpleDateFormat mTimeFormat;
    private BluetoothProfile p;
    private DeviceItem mTryDevice;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mFirstZeroRuleSample;
    private SampleItem mLastRpmRuleSample;
    private boolean mDeviceUploaded;
    private BreakRuleType mLastBreakRule;
    private Location mLastSampleLocation;
    private int mLocationServiceMode;
    private OBDParamValue[] mValuePids;
    private PowerManager.WakeLock mWakeLock;
    private String mUploadDir;
    private double mUploadInterval;
    private double mLastAliveCheck;
    private boolean mObdManualStopped;
    private boolean mServicePaused;
    private double mLastBreakTime;

    private final static int UPLOAD_INTERVAL_MS = 1000; // check upload interval
    private final static int LAST_PARTIAL_INTERVAL_MS = 10000; // check lastpartial interval
    private final static int STORE_SAMPLE_INTERVAL_MS = 1000; // insert new sample interval
    private final static int DOWNLOAD_RESOURCES_INTERVAL_MS = 60000;
    private final static int GPS_UPDATE_INTERVAL1_MS = 1000;
    private final static int GPS_UPDATE_INTERVAL2_MS = 10000;
    private final static int GPS_MIN_DISTANCE = 200; // moving threshold
    private final static int PURGE_INTERVAL_MS = 120000; // purge files interval
    /**
     * Together with the 300 s window below, this gives 30 intervals of 10 s.
     */
    private final static int GPS_CHECK_EVERY_SECONDS = 10;
    private final static int GPS_CHECK_LAST_SECONDS = 300;
    private final static int MIN_TRAVEL_DISTANCE = 200; // meters
    /**
     * 6,371,000 m fits in an int.
     */
    private static final int EARTH_RADIUS = 6371 * 1000; // m
    private static final String DEVICE_DISCONNECT = "deviceDisconnect";
    private static final String EXIT_VEHICLE = "exitVehicle";
    private final static String SPEED_STOP = "speedStop";
    /**
     * MSG_BROADCAST_STARTUP_COUNTDOWN (14) below belongs to the same series. New codes must not
     * reuse a value.
     */
    private static final int MSG_CHECK_UPLOAD = 2;
    private static final int MSG_DOWNLOAD_FILES = 3;
    private static final int MSG_PURGE_FILES = 4;
    private static final int MSG_STORE_SAMPLE = 5;
    private static final int MSG_START_SCAN = 6;
    private static final int MSG_STOP_SCAN = 7;
    private static final int MSG_WAKEUP_PUSH = 8;
    private static final int MSG_BROADCAST_BREAK = 10;
    private static final int MSG_LAST_PARTIAL = 11;
    private static final int MSG_STOP_LOG = 12;
    private static final int MSG_STOP_EXTERNAL_LOCATION = 13;
    private static final int STOP_LOG_MS = 60000;
    private double mLastUploadTime;
    private int mGpsDistanceEndIx;
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mBreakWithinSeconds;
    private boolean mExternalDrive;
    private double mLastExternalDeviceUpdateTime;
    private static final int STOP_EXTERNAL_LOCATION_MS = 900 * 1000; // 15 min
    private double mGpsLastDistanceCheck;
    private double mTravelDistance;
    private boolean mExternalTryLogin;
    private Location mLastGpsLocation1;
    private Location mLastGpsLocation2;
    private static final int MAX_SAMPLE_SPEED_RULE_TIME_MS = 60 * 1000; // 1 min
    private static final int MAX_SAMPLE_RPM_RULE_TIME_MS = 20 * 1000; // break-rpm rule after 20 sec
    private static final int MAX_SAMPLE_ZERO_TIME_MS = 3 * 1000; // zero-rule after 3 sec
    private static final int MAX_SAMPLE_IDLE_TIME_MS = 10 * 1000; // idle-rule after 10 sec
    private static final int STARTUP_MAX_TIME_SECONDS = 90;
    private static final int DEFAULT_BREAK_TIME = 300;
    /**
     * Ids 2 to 6 differ from NOTIFICATION_ID (1), so each alert can be posted or cancelled without
     * replacing the service notification.
     */
    private static final int NOTIFICATION_MAX_SPEED = 3;
    private static final int NOTIFICATION_BREAK_TIME = 2;
    private static final int NOTIFICATION_HIGH_USAGE = 4;
    private static final int NOTIFICATION_HIGH_DIVISION = 5;
    private static final int NOTIFICATION_DRIVE_NOT_STARTED = 6;
    private static final int MAX_UPLOAD_INTERVAL = 80;
    private static final int MSG_BROADCAST_STARTUP_COUNTDOWN = 14;
    private double mGpsDriveStopTime;
    private double mConnectionLostTime;
    private boolean mAutoStopLS;
    private boolean mLogEnabled;
    private boolean mApp2CarManagerStopped;
    private boolean mAutoConnectDevice;
    private boolean mElectricCar;

    public class OBDParamValue {
        int cumCount;
        int cumValue;
        boolean resetNextTime;
    }

    private ArrayList<ProtocolManager> mProtocolMgrs;
    private ArrayList<NetworkManager> mNetworkMgrs;
    private SampleItem mLastOkSample;
    private double mResetDriverModeTime;
    private Date mLastDriveStopTime;
    private boolean mNonObdDefault;
    private Date mAlarmDriveNotStartedTime;

    /**
     * Runs later, so it checks the connection state again at run time. If a device reconnected
     * meanwhile, the drive continues. Drives with a user id are never force-stopped here.
     */
    private final Runnable mBTDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject lastDevice = mBTDevices.deviceConnected();
            if (lastDevice == null && mCurrentDrive != null) {
                if(mCurrentDrive.getUserId() == null) { // only for invalid drives
                    forceStopDrive();
                }
            }
        }
    };

    private boolean mDeviceListLoaded;

    private int mDriveDataInterval;

    private int mAppVersion = 0;
}
