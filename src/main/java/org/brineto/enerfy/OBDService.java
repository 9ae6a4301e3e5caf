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
import org.brineto.enerfy.obd.BTDeviceReceiver;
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
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;
import org.apache.cordova.CallbackContext;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.os.Handler;
import java.io.File;
import org.brineto.enerfy.obd.ProtocolELM;
import org.brineto.enerfy.obd.ProtocolGoPoint;
import org.brineto.enerfy.obd.ProtocolOBD2;
import java.util.Calendar;
import java.util.List;
import org.brineto.enerfy.obd.OBDPid;
import android.app.Activity;
import java.io.IOException;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.WebServiceException;
import android.content.res.Resources;
import android.os.Message;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import android.Manifest;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class OBDService extends Service {
    /**
     * Default receiver package; onCreate replaces it with the application's own package name.
     * Every broadcast calls setPackage with it, so the intents reach only this app.
     */
    public  String              PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    /**
     * Action names for this service's intents. Several of them carry the same strings as the
     * BROADCAST_INTENT_* constants further down, so either constant reaches the same receivers.
     * OBD_CONTROL is also the action that InfoReceiver listens for and that the notification's
     * close button sends.
     */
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
    /**
     * Subdirectory names under the app's files directory; initFileNames creates all three, and
     * purgeAgingFiles trims the drives directory.
     */
    public static final String JSON_DIRECTORY = "json";
    public static final String DRIVE_DIRECTORY = "drives";
    public static final String BIN_DIRECTORY = "bin";

    /**
     * Target state computed by updateServiceMode from mIsStarted, mIsObdStarted, mServicePaused,
     * mAutoConnectDevice and mObdManualStopped; setServiceMode uses it to decide whether protocol
     * managers run. ObdStarted and the two AutoConnect60 modes are only stored while a user is
     * logged in.
     */
    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted,
    }


    /**
     * The ordinal is written into each DriveItem and sent as the "DeviceMode" broadcast extra, so
     * the declaration order is part of the stored format and must not be changed.
     */
    public  enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        /**
         * Maps a stored ordinal back to a mode; for example 2 gives Electric, and any value
         * outside 0..3, such as 7, falls back to Obd.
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

    /**
     * numVal is the number sent in the BreakRule extra of break broadcasts; Startup deliberately
     * has 100, so it stays apart from the real break rules 0..5.
     */
    public enum BreakRuleType {
        NoBreak(0),
        LostConnection(1),
        IdleExceeded(2),
        ZeroExceeded(3),
        SameRpmExceeded(4),
        SameSpot(5),
        Startup(100);

        private int numVal;

        /**
         * Indexes by declaration position, not by numVal: 6 yields Startup (whose numVal is 100),
         * while 100 or -1 yield NoBreak.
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
    private static final String TAG = "OBDService";
    /**
     * Id of the foreground-service notification; the alert notifications use ids 2 to 6, so an
     * alert never replaces the foreground notification.
     */
    private final static int NOTIFICATION_ID = 1;
    /**
     * Tag for the partial wake lock created in doWakeLock.
     */
    private final static String WAKELOCK_KEY = "Enerfy:OBDService";
    private static final boolean DEBUG_MODE = true;
    private static final boolean MANUAL_MODE = true;

    /**
     * Driver flag sent with every getLastPartial2 request; setDriverMode can switch it off
     * temporarily, and checkLastPartial turns it back on once mResetDriverModeTime has passed.
     */
    private boolean mDriverMode;
    /**
     * Latest protocol step reported by onStateChange; notifyObdStep compares it with
     * mLastMaxPclStep, and onLostContact and forceStopDrive reset it to 0 so the connection counts
     * as incomplete again.
     */
    private short                               mLastPclStep;
    private short mLastMaxPclStep;
    /**
     * Last mode applied by setServiceMode; its equality check against the requested mode is what
     * lets repeated Default requests return early.
     */
    private ObdServiceMode mServiceMode;

    // Secondary parameters
    private DeviceMode mDeviceMode;

    // Drive device catagory
    private int mDriveMode;
    /**
     * Preliminary device mode set by connection events; startDrive copies it into mDeviceMode only
     * when a drive begins, so a running drive keeps the mode it started with.
     */
    private DeviceMode                          mPrelDeviceMode;

    private EnerfyApp                           mApp;
    /**
     * Computer id of the chosen device, persisted as "DeviceUsed"; lookupDevice turns it into
     * mTryDevice, and loadObdExecFromStream moves the matching device to the front of the list.
     */
    private int                                 mUsedDeviceId;

    // Primary Objects
    private OBDLogService mLogService;

    // main database object;
    private VehicleDbAdapter mVehicleDb;

    private DeviceItem                          mLastEventDevice;
    /**
     * Shared store of known Bluetooth devices as JSON; deviceConnected() yields the currently
     * connected entry or null, and that null check decides many device-mode paths.
     */
    private MyBTDevices mBTDevices;
    /**
     * Protocol manager that reported the last connection; startDrive keeps only this one running
     * in Obd and Electric modes.
     */
    private ProtocolManager mLastConnectedManager;
    private NotificationManager mNoteMgr;
    /**
     * Persisted flag; when the app runs in its new permission mode, startManagers, startNetworks
     * and newUpdateLocationService do nothing until it is true.
     */
    private boolean mPermissionsDone;
    /**
     * Motion sensor manager; storeSample swaps its double buffer on each tick, and
     * checkActivityAndMotion registers its listeners only while a drive exists.
     */
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActivityRecognitionManager;


    /**
     * Monitor on which obdThreadStartup waits until the worker thread has created mBgMsgHandler
     * and reopened any current drive.
     */
    private Object mWorkerLoopSync;
    /**
     * Set to true by the worker under mWorkerLoopSync just before Looper.loop; the startup wait
     * loops on it.
     */
    private boolean mWorkerLoopRunning;

    // ObdService threads
    private WorkerLooper mWorker;
    /**
     * Handler bound to the worker thread's looper, because WorkerLooper.run creates it after
     * Looper.prepare; posting to it moves work onto that thread.
     */
    private BackgroundMsgHandler mBgMsgHandler;
    /**
     * Handler created in obdThreadStartup on the thread that called onStartCommand, the main
     * thread, so the countdown messages and stopObd calls posted to it run there.
     */
    private ForegroundMsgHandler mFgMsgHandler;
    private InfoReceiver mInfoReceiver;
    private Thread mWorkerLooperThread;
    private short                               mLastNetStep;

    /**
     * Binder returned by onBind; clients in the same process call getService to reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public OBDService getService() {
            // Return this instance so clients can call public methods
            return OBDService.this;
        }
    }
    // samples in a row received without a location
    private int mNoLocationSampleCounter = 0;
    private final IBinder mBinder = new OBDService.LocalBinder();
    private short mLastMaxNetStep;

    /**
     * Box-removed flag from the last onVin; updateDrive copies it into each drive row.
     */
    private boolean                             mBoxRemoved;
    /**
     * Single listener shared by all protocol managers; startManagers installs it on each one
     * before starting them, so every callback below may come from any of them.
     */
    private ProtocolManager.ProtocolListener mProtocolListener = new ProtocolManager.ProtocolListener() {
        @Override
        public void onSample(ProtocolManager sender, SampleItem sample) {
            // mLastSampleLocation is cleared by storeSample on every tick, so a sample only gets a
            // position when a fix arrived since the last stored sample; the counter counts samples
            // in a row that got none.
            if(mLastSampleLocation == null)
                mNoLocationSampleCounter++;
            else mNoLocationSampleCounter = 0;

            // Resetting after logging means 40 fix-less samples in a row log the message twice,
            // not 21 times.
            if(mNoLocationSampleCounter >= 20) // At least 20 samples must be without location to trigger
            {
                mLogService.logFile("No location for 20 consecutive samples", true);
                mNoLocationSampleCounter = 0;
            }
            Double lat = null, lng = null, speed = null;
            // Read into a local first so the fields are taken from one Location even if a location
            // callback replaces the field meanwhile.
            Location sampleLocation = mLastSampleLocation;
            if (sampleLocation != null) {
                lat = sampleLocation.getLatitude();
                lng = sampleLocation.getLongitude();
                speed = sampleLocation.getSpeed() * 3.6; // m/s -> km/h
            }
            sample.setGpsLatitude(lat);
            sample.setGpsLongitude(lng);
            sample.setGpsSpeed(speed);

            // With nobody logged in, the accumulated PID sums are wiped and the sample is dropped,
            // so readings from that time never reach a stored sample.
            if (!mApp.isLoggedIn())
            {
                resetRealtimeValues();
                return;
            }

            // In NonObd mode every sample just makes sure a drive is open; startDrive returns at
            // once when one already exists.
            if(mDeviceMode == DeviceMode.NonObd){
                startDrive(false);
            }

            // Broadcast before processNewSample, so the UI sees live readings even without a
            // drive; putDriveData then adds no drive extras.
            broadcastSample(mCurrentDrive, sample);

            processNewSample(sample, sender);
        }

        @Override
        public void onVin(ProtocolManager sender, String vin, String serialNo, String UUID, boolean boxRemoved, JSONArray recentTravels, final int step) {
            mLogService.logFile(String.format("vin %s, serialNo: %s, boxRemoved: %b", vin, serialNo, boxRemoved), true);
            final String authToken = mApp.getAuthToken();
            mVin = vin;
            mSerialNo = serialNo;
            mBoxRemoved = boxRemoved;
            broadcastVin(mVin, mSerialNo, UUID);

            // Only OBD22 devices take part in the electric check and the travel exchange; for
            // other protocols onVin just records and broadcasts the ids.
            if (sender.getObdProtocolType() == DeviceItem.ProtocolType.OBD22) {
                final ProtocolOBD22 obd22 = (ProtocolOBD22) sender;
                // Step 2 is the point where the box has reported its serial number: the service
                // checks whether it is a known electric device, and otherwise asks the UI to bind
                // an insurance.
                if(step == 2){
                    int electricCheck = isElectricCheck(sender, serialNo, UUID);
                    if(electricCheck == 1) { // confirmed electric
                        if (mCurrentDrive != null && mDeviceMode == DeviceMode.Obd) {
                            // Switches to Electric only when a drive is running in plain Obd mode;
                            // mPrelDeviceMode is set too, so later drives also start as Electric.
                            mPrelDeviceMode = mDeviceMode = DeviceMode.Electric;
                        }
                        notifyObdStep();
                        updateDrive(mCurrentDrive, true, null, null);
                    } else if( electricCheck == 0) // not known as electric - ask to bind insurance
                        try {
                            // Result 0 means unknown, so the UI receives the serial number and the
                            // user's insurances to pick one from.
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
                                // The network call runs on its own thread so the protocol callback
                                // is not blocked; on failure obd22 keeps whatever uploaded travel
                                // id it already had.
                                int travelId = driveService.getTravelData(serialNo);
                                obd22.setUploadedTravelId(travelId);
                                mLogService.logFile(String.format("driveService.getTravelData result %d", travelId), true);
                            } catch (Exception ex) {
                                mLogService.logFile("driveService.getTravelData failed", true);
                            }
                        }
                    }).start();
                }


                // Step 3 switches to Electric unconditionally, with no check of the current mode
                // or of a running drive.
                if(step == 3){
                    mPrelDeviceMode = mDeviceMode = DeviceMode.Electric;
                    notifyObdStep();
                    updateDrive(mCurrentDrive, true, null, null);
                }
                // Step 4 delivers travels stored on the box; they are posted to the server and
                // then cleared from the box up to the last travelId, for example 9 when the ids
                // are 7, 8, 9.
                if(step == 4){ // new travels
                    if(recentTravels.length() > 0){
                        try {
                            int lastTravelId = recentTravels.getJSONObject(recentTravels.length() - 1).getInt("travelId");
                            new Thread(new Runnable() {
                                public void run() {
                            DriveService driveService = new DriveService(OBDService.this, authToken);
                            try {
                                mLogService.logFile("driveService.postTravelData", true);
                                driveService.postTravelData(serialNo, recentTravels);
                                mLogService.logFile("driveService.postTravelData success", true);
                                // Clearing happens only after the post succeeded, so a failed post
                                // leaves the travels on obd22 for a later attempt.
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
            // Returns only 1 (electric) or 0 (unknown): first the user's insurances with the same
            // serial and connection type 2, then the bound BLE devices with the same uuid flagged
            // isElectric.
            for (EnerfyUserProfile.Insurance item : mApp.getUserProfile().getInsurances())
                if (item.getSerialNo() != null && item.getSerialNo().equals(serialNo))
                    if( item.getConnectionType() == 2)
                        return 1; // confirmed electric
            if (mNetworkBLE != null) {
                try {
                    JSONArray boundDevices = mNetworkBLE.getBoundDevices();
                    for (int i = 0; i < boundDevices.length(); i++) {
                        JSONObject device = boundDevices.getJSONObject(i);
                        // An entry missing uuid or isElectric throws, which ends the scan; the
                        // method then returns 0.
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
            // Connection order matters: mode and manager are recorded, the step is broadcast, the
            // device is marked connected, the device id is saved and uploaded, location tracking
            // is re-evaluated, and only then is a drive started.
            mLogService.logFile("Got contact with device", true);
            mPrelDeviceMode = DeviceMode.Obd;

            mLastConnectedManager = sender;

            notifyObdStep();

            broadcastDeviceUpdate();
            mIsObdConnected = true;

            // Start position for later distance checks; null when no fix has arrived yet, in which
            // case the first location callback fills it.
            mLastStartLocation = mLastLocation; // calc location distance later

            // The device's uuid string is the key into mBTDevices; a known entry is stored again
            // with connected set to true.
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

            // Persists the id as "DeviceUsed" and uploads it; with no auth token setFixedDevice
            // does nothing at all.
            setFixedDevice(recognizedDeviceId);

            // must be after setting fixed device
            mWorker.updateLocationService();
            // The drive starts without a user id; processNewSample makes it valid once a non-zero
            // speed arrives.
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
            // Marks the stored device disconnected, clears the accumulators and the step counters,
            // and ends the drive only when it is still invalid.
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
            // With both steps at 0, the next notifyObdStep (from handleBTChanges below) finds Obd
            // mode incomplete, because 0 is never at least a positive maximum.
            mLastNetStep = 0;
            mLastPclStep = 0;
            mLastStartLocation = null;
            handleBTChanges();
            DriveItem drive = mCurrentDrive;
            // A valid drive is left running; in Obd mode checkEndDuringObd then reports
            // LostConnection, and maybeEndCurrentDrive counts down mBreakWithinSeconds before
            // stopping it.
            if (drive != null)
                if(drive.getUserId() == null) // only invalid drives end on lost contact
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

            // A step going backwards means the managers started over, so it counts as a new try;
            // for example net step 3 followed by 1 raises mTryCount by one.
            if(netStep < mLastNetStep || pclStepNumber < mLastPclStep)
                ++mTryCount;

            mLastNetworkType = netType;
            mLastEventDevice = device;
            mLastNStateDesc = nStateDesc;
            // For Bluetooth non-OBD devices the network step is pinned to 2, whatever the manager
            // reports.
            mLastNetStep = (mDeviceMode == DeviceMode.BTDeviceNonObd) ? 2 : netStep;
            mLastMaxNetStep = maxNetStep;
            mLastObdPclType = obdPclType;
            mLastEcuPclType = ecuPclType;
            mLastPStateDesc = pStateDesc;

            mLastPclStep = pclStepNumber;
            mLastMaxPclStep = maxPclSteps;
            // Only the protocol description is logged; the network description is stored but not
            // logged.
            if(pStateDesc != null) {
                mLogService.logFile(mLastPStateDesc, false);
            }

            notifyObdStep();
        }
    };

    /**
     * Set by startObd and cleared by stopObd; isObdStarted also reports true while a drive exists,
     * whatever this flag says.
     */
    private boolean                             mIsObdStarted;

    // component references
    private Context mContext;
    /**
     * Set by setDevice(-1); the next setServiceMode that runs managers switches to NonObd, posts a
     * drive start, and then clears the flag.
     */
    private boolean mTemporaryDeviceMinusOne;
    /**
     * Number of restarts seen by onStateChange; setServiceMode resets it whenever it restarts the
     * managers, and broadcastStep sends it as TryCount.
     */
    private int                                 mTryCount;
    /**
     * Seconds since boot when the startup countdown began; stopStartupCountdown sets it back to 0.
     */
    private double                              mStartupStartTime;
    /**
     * Created lazily by startNetworks; it stays null before the required permissions or on API
     * levels below 18, which is why every BLE call checks it.
     */
    private NetworkBLE mNetworkBLE;
    private String                              mVin;
    private String                              mSerialNo;
    private StateLogService mStateLogService;
    /**
     * Device recorded by setFixedDevice; only dumpExecution reads it.
     */
    private DeviceItem                          mFixedDevice;
    /**
     * Volatile because upload and network threads read it while the main and worker threads
     * replace it; null means no drive, and a drive counts as valid once its user id is set.
     */
    private volatile DriveItem mCurrentDrive;
    private boolean mIsGpsCompleted;
    /**
     * Recomputed by notifyObdStep from the step counters, the device mode or the connected
     * Bluetooth device; its transitions start and stop the startup countdown.
     */
    private boolean                             mIsObdCompleted;

    /**
     * Number of closed drives in the database that are still waiting for upload; besides
     * getFilesLeft it decides in maybeEndCurrentDrive whether the next chunk is cut after
     * mDriveDataInterval or after an hour.
     */
    private int                                 mNumFinishedDrives;
    private int                                 mNumUploadedDrives;
    /**
     * PID list of the manager that produced the last sample; slot i of mValuePids accumulates pid
     * i of this head, and storeSample uses it to spot the speed PID.
     */
    private PidHead mActiveHead;
    private Location                            mLastLocation;
    /**
     * Row ids of the last samples linked to stop events, keyed DEVICE_DISCONNECT, EXIT_VEHICLE and
     * SPEED_STOP; -1 means none, and endCurrentDrive picks the largest.
     */
    private JSONObject                          mLastKnownSamples;

    /**
     * Position where the current connection or start began; cleared on lost contact and when
     * managers stop.
     */
    private Location                            mLastStartLocation;
    private boolean mIsObdConnected;
    private boolean mDriveAudioActive;
    private NetworkBT mNetworkBT;

    // drive analysis
    private SampleItem mLatestSample;
    /**
     * Row id from the last insertSample; stored as the EXIT_VEHICLE or SPEED_STOP marker, and -1
     * after a final chunk.
     */
    private long mLatestRowId;
    private String                              mLastPStateDesc;
    private String                              mLastNStateDesc;
    private DeviceItem.ProtocolType             mLastObdPclType;
    private short mLastEcuPclType;
    private DeviceItem.NetworkType              mLastNetworkType;
    private OBDExecution mActiveExec;

    /**
     * Last sample seen by processNewSample; checkEndDuringObd treats the stream as stale when this
     * is more than 5 seconds old.
     */
    private SampleItem                          mLastSample;
    /**
     * True from the first onStartCommand until onDestroy; the public entry points that touch
     * handlers return early while it is false.
     */
    private boolean mIsStarted;
    /**
     * Set by setDevice when the id changes; it makes setServiceMode restart the managers even when
     * the mode itself is unchanged, and setServiceMode clears it at its end.
     */
    private boolean mIsDeviceChanged;
    /**
     * Download flags; checkDownloadFiles retries each download every minute until its flag is
     * true.
     */
    private boolean                             mObd2BinDownloaded;
    private String mObd2BinFileName;
    private boolean                             mObdExecDownloaded;
    private String mObdExecFileName;
    private OBDExecution                        mObdExec;
    private boolean mAlarmBreakTimeEnabled;
    /**
     * Added as seconds to the drive start in storeSample; the default 14400 means the break alert
     * comes four hours into a drive.
     */
    private int mAlarmBreakTimeValue;
    private boolean                             mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedEnabled;
    /**
     * Limit in the unit of the averaged speed PID; storeSample alerts above it and cancels the
     * alert at or below it.
     */
    private int mAlarmMaxSpeedValue;

    private boolean                             mAlarmMaxSpeedAlerted;
    private boolean                             mAlarmHighUsageAlerted;
    private boolean                             mAlarmHighDivisionAlerted;
    private boolean mAlarmAvoidCalls;
    /**
     * Released before each new sound, so at most one player instance is held.
     */
    private MediaPlayer mMediaPlayer;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    private SimpleDateFormat mTimeFormat;
    private BluetoothProfile p;
    /**
     * Device looked up from mUsedDeviceId, or null when that id is not in the execution's list;
     * startManagers treats null as "try every protocol on every network".
     */
    private DeviceItem                          mTryDevice;
    /**
     * Break-rule samples: the last one where speed changed, the first of the current zero rpm and
     * speed run, and the last one where rpm changed; resetBreakSamples clears all three.
     */
    private SampleItem                          mLastSpeedRuleSample;
    private SampleItem                          mFirstZeroRuleSample;
    private SampleItem                          mLastRpmRuleSample;
    private boolean                             mDeviceUploaded;
    /**
     * Break rule found by the last maybeEndCurrentDrive; NoBreak also allows
     * setLastKnownLocationSampleId to record ids and lets updateStartupCountdown run.
     */
    private BreakRuleType                       mLastBreakRule;
    /**
     * Written by the location callbacks and taken then cleared by storeSample on each tick, so
     * each fix is used by at most one stored sample.
     */
    private Location mLastSampleLocation;
    /**
     * 0 means location updates are stopped, 1 significant changes only (500 m displacement), 2
     * full rate every second; doUpdateLocationService and stopLocationService set it.
     */
    private int                                 mLocationServiceMode;

    // OBD
    private OBDParamValue[] mValuePids;
    private PowerManager.WakeLock mWakeLock;
    private String mUploadDir;
    /**
     * Seconds to wait after the last upload attempt: 1 after a success, doubled after each failure
     * and capped at MAX_UPLOAD_INTERVAL, so 1, 2, 4 and on up to 64, then 80.
     */
    private double                              mUploadInterval;
    private double                              mLastAliveCheck;

    // Start and Stop information handling
    private boolean mObdManualStopped;
    /**
     * Set by pauseService and cleared by resumeService; updateServiceMode picks a background mode
     * while it is set.
     */
    private boolean mServicePaused;
    /**
     * Seconds since boot when the current break began; 0 means no break, which doBroadcastBreak
     * and maybeEndCurrentDrive rely on.
     */
    private double                              mLastBreakTime;

    private final static int UPLOAD_INTERVAL_MS = 1000; // check upload interval
    private final static int LAST_PARTIAL_INTERVAL_MS = 10000; // check lastpartial interval
    private final static int STORE_SAMPLE_INTERVAL_MS = 1000; // insert new sample interval
    private final static int DOWNLOAD_RESOURCES_INTERVAL_MS = 60000;
    private final static int GPS_UPDATE_INTERVAL1_MS = 1000;
    private final static int GPS_UPDATE_INTERVAL2_MS = 10000;
    /**
     * A drive counts as standing at the same spot when the distances summed over the last window
     * stay below this many meters.
     */
    private final static int GPS_MIN_DISTANCE = 200; // moving threshold
    private final static int PURGE_INTERVAL_MS = 120000; // purge files interval
    /**
     * checkEndDuringGps looks at the buffer at most every 10 s, and only once it holds 300
     * per-second entries.
     */
    private final static int GPS_CHECK_EVERY_SECONDS = 10;
    private final static int GPS_CHECK_LAST_SECONDS = 300;
    /**
     * Distance a non-OBD drive must cover before it becomes valid; also the basis of the
     * progressValidDrive percentage.
     */
    private final static int MIN_TRAVEL_DISTANCE = 200; // meters
    private static final int EARTH_RADIUS = 6371 * 1000; // m
    private static final String DEVICE_DISCONNECT = "deviceDisconnect";
    private static final String EXIT_VEHICLE = "exitVehicle";
    private final static String SPEED_STOP = "speedStop";
    /**
     * Message codes for both handlers; MSG_BROADCAST_BREAK is handled by both, the others by one
     * handler only.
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
    private double                              mLastUploadTime;
    /**
     * Ring buffer over mGpsDistances: entries run from mGpsDistanceStartIx up to, but not
     * including, mGpsDistanceEndIx.
     */
    private int mGpsDistanceEndIx;
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    /**
     * Grace period in seconds between the start of a break and stopping the OBD session;
     * endCurrentDrive resets it to DEFAULT_BREAK_TIME, and addSecondsBeforeBreak extends it.
     */
    private int mBreakWithinSeconds;
    private boolean                             mExternalDrive;
    private double                              mLastExternalDeviceUpdateTime;
    private static final int STOP_EXTERNAL_LOCATION_MS = 900 * 1000; // 15 min
    private double mGpsLastDistanceCheck;
    /**
     * Sum of the GPS speeds in m/s of the stored samples; with one sample a second this
     * approximates meters driven, and it is zeroed at the end of each drive.
     */
    private double mTravelDistance;
    /**
     * True while an external app may still log a drive; stopExternalLocation clears it after 15
     * minutes, and a significant location update sets it again.
     */
    private boolean                             mExternalTryLogin;
    private Location mLastGpsLocation1;
    private Location mLastGpsLocation2;
    private static final int MAX_SAMPLE_SPEED_RULE_TIME_MS = 60 * 1000; // 1 min
    private static final int MAX_SAMPLE_RPM_RULE_TIME_MS = 20 * 1000; // break-rpm rule after 20 sec
    private static final int MAX_SAMPLE_ZERO_TIME_MS = 3 * 1000; // zero-rule after 3 sec
    private static final int MAX_SAMPLE_IDLE_TIME_MS = 10 * 1000; // idle-rule after 10 sec
    /**
     * Seconds the startup countdown runs before updateStartupCountdown restarts the OBD session.
     */
    private static final int STARTUP_MAX_TIME_SECONDS = 90;
    /**
     * Default grace period for a break, in seconds.
     */
    private static final int DEFAULT_BREAK_TIME = 300;
    /**
     * Notification ids for the alerts, each cancelled separately through mNoteMgr.
     */
    private static final int NOTIFICATION_MAX_SPEED = 3;
    private static final int NOTIFICATION_BREAK_TIME = 2;
    private static final int NOTIFICATION_HIGH_USAGE = 4;
    private static final int NOTIFICATION_HIGH_DIVISION = 5;
    private static final int NOTIFICATION_DRIVE_NOT_STARTED = 6;
    /**
     * Upper bound, in seconds, for the doubled retry interval of failed uploads.
     */
    private static final int MAX_UPLOAD_INTERVAL = 80;
    private static final int MSG_BROADCAST_STARTUP_COUNTDOWN = 14;
    private double mGpsDriveStopTime;
    private double                              mConnectionLostTime; // Time of lose connection, 0 if still connected

    // values stored in preferences
    private boolean mAutoStopLS;

    // Primary parameters
    private boolean mLogEnabled;

    /**
     * Set by stopManagersExcept once a drive keeps a single OBD manager; while set,
     * handleBTChanges only broadcasts the step, until startManagersAll clears it.
     */
    private boolean                             mApp2CarManagerStopped;
    private boolean mAutoConnectDevice;
    private boolean mElectricCar;

    /**
     * Running sum of one PID slot. resetNextTime defers clearing until the next reading arrives,
     * so a slot that got no reading since the last stored sample can still keep its old average.
     */
    public class OBDParamValue {
        int cumValue;
        int cumCount;
        boolean resetNextTime;
    }
    /**
     * Active managers; startManagers fills these lists and stopManagers empties them, and both run
     * on the worker thread.
     */
    private ArrayList<ProtocolManager>          mProtocolMgrs;
    private ArrayList<NetworkManager>           mNetworkMgrs;
    /**
     * Last sample with non-zero rpm or speed; the idle rule in checkEndDuringObd measures from it.
     */
    private SampleItem                          mLastOkSample;
    /**
     * Seconds since boot after which driver mode returns to true; 0 disables the reset.
     */
    private double mResetDriverModeTime;
    /**
     * Persisted as milliseconds under "LastDriveStopTime"; checkStartedDrive uses it to see
     * whether a drive already stopped today.
     */
    private Date mLastDriveStopTime;
    private boolean mNonObdDefault;
    private Date mAlarmDriveNotStartedTime;

    /**
     * Posted ten seconds after a Bluetooth peripheral disconnects and removed when one connects
     * again; it ends the drive only if no device is connected and the drive is still invalid.
     */
    private final Runnable mBTDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject lastDevice = mBTDevices.deviceConnected();
            DriveItem drive = mCurrentDrive;
            if (lastDevice == null && drive != null) {
                if(drive.getUserId() == null) { // only for invalid drives
                    forceStopDrive();
                }
            }
        }
    };
    /**
     * True once the execution definition has any devices; sent as DeviceListLoaded in step
     * broadcasts.
     */
    private boolean mDeviceListLoaded;

    /**
     * Length in seconds of the first drive chunk (default 300); getPartialDrivePercent measures
     * progress against it.
     */
    private int mDriveDataInterval;

    private int mAppVersion = 0;
    /**
     * The same action strings as the constants near the top of the class, under the names the
     * broadcast helpers use.
     */
    public  static final String BROADCAST_INTENT_STEP = "eu.brineto.intent.OBD_STEP";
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

    /**
     * Ordinal sent in the Status extra of upload-progress broadcasts.
     */
    public  enum UploadStatus {
        Start,
        Stop,
        Progress;

        /**
         * Indexes by position; any value outside 0..2 gives Start.
         */
        public static UploadStatus valueOf(int value) {
            UploadStatus[] uploadstatuses= values();
            if (value >= 0 && value < uploadstatuses.length) {
                return uploadstatuses[value];
            }
            return Start;
        }
    }

    /**
     * Receivers must treat missing drive extras as "no drive", since nothing is added for null.
     */
    private void putDriveData(Intent intent, DriveItem drive) {
        if (drive == null)
            return;
        // Start times go out as whole seconds since the epoch, unlike the end time in
        // broadcastUploadDone, which is in milliseconds.
        intent.putExtra(BROADCAST_EXTRA_DRIVE_START_TIME, drive.getDriveStartTime().getTime() / 1000);
        intent.putExtra(BROADCAST_EXTRA_START_TIME, drive.getStartTime().getTime() / 1000);
        intent.putExtra(BROADCAST_EXTRA_FINAL_CHUNK, drive.getFinalChunk());
    }

    /**
     * The device id is -1 when no device event has been seen yet.
     */
    private void broadcastStep(boolean devicesDownloaded, DeviceItem eventDevice, int tryCount, short curNstep, short maxNstep, short curPstep, short maxPstep, boolean finished) {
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
     * An extra is added only when its value is non-null, so receivers read a missing key as
     * "unknown", not as zero.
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

    /**
     * The end time is sent in milliseconds, or 0 when the upload had no drive.
     */
    private void broadcastUploadDone(DriveItem drive, String error, int statusCode, JSONObject results, Date endTime, int filesLeft, int filesUploaded) {
        Intent intent = new Intent(BROADCAST_INTENT_UPLOAD_DONE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra(BROADCAST_EXTRA_ERROR, error);
        intent.putExtra(BROADCAST_EXTRA_STATUS_CODE, statusCode);
        if (results != null)
            intent.putExtra(BROADCAST_EXTRA_RESULT, results.toString());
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
        broadcastDeviceUpdate(mUsedDeviceId, mObdExecDownloaded, mDeviceUploaded);
    }

    private void broadcastStartChanged(boolean started, boolean completed) {
        Log.e(TAG,String.format("broadcastStartChanged(1), started: %b", started));
        Log.d(TAG,"Completed: " + mIsObdCompleted + ", mode: " + mDeviceMode);
        Intent intent = new Intent(BROADCAST_INTENT_START_CHANGE);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("started", started);
        intent.putExtra(BROADCAST_EXTRA_NONOBD_MODE, mDeviceMode == DeviceMode.NonObd);
        intent.putExtra("completed", completed);
        sendBroadcast(intent);
    }

    /**
     * Obd mode counts as complete when the connection is complete or no break rule holds; other
     * modes only when no break rule holds.
     */
    private void broadcastStartChanged() {
        boolean obdStarted = isObdStarted();
        boolean isDrivingComplete = (mDeviceMode==DeviceMode.Obd && (mIsObdCompleted || mLastBreakRule==BreakRuleType.NoBreak)) ||
                (mDeviceMode!=DeviceMode.Obd && mLastBreakRule==BreakRuleType.NoBreak);
        Log.e(TAG,String.format("broadcastStartChanged(2), started: %b", obdStarted));
        broadcastStartChanged(obdStarted, isDrivingComplete);
    }

    private  void broadcastScanInfo(JSONObject jsonObject){
        Log.e(TAG,"broadcastScanInfo");
        Intent intent = new Intent(BROADCAST_INTENT_SCAN);

        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_JSONSTRING, jsonObject.toString());

        sendBroadcast(intent);
    }
    /**
     * optJSONArray returns null when the profile has no "insurances", and org.json's put with null
     * removes the key, so the extra then carries only the serial number.
     */
    private void broadcastBindInsurance(String serialNumber) throws JSONException {
        Log.e(TAG,"broadcastBindInsurance");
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
        Log.e(TAG,"broadcastPairInfo");

        Intent intent = new Intent(BROADCAST_INTENT_PAIR);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra(BROADCAST_EXTRA_SUCCESS, success);
        intent.putExtra(BROADCAST_EXTRA_MESSAGE, message);

        sendBroadcast(intent);
    }

    /**
     * ContextWrapper accepts a base context only once, so this only works on an instance that has
     * no base context attached yet.
     */
    public void setContext(Context context) {
        this.attachBaseContext(context);
    }

    private void delay(long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        }
        catch (InterruptedException ignore){};
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Resets every drive and device field; onStartCommand relies on this state, and the order
     * below matters because loadObdExecution needs the path from initFileNames.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "OBDService - onCreate");
        // whole seconds since boot
        double cur = SystemClock.elapsedRealtime() / 1000;


        // From here on all broadcasts are limited to the running application's package.
        PACKAGE_INTENT_RECEIVER = this.getApplicationContext().getPackageName();

        mLocationServiceMode = 0;
        mLastLocation = null;
        // 310 slots for a window of 300 entries, so the ring never becomes completely full and
        // start == end always means empty.
        mGpsDistances = new int[310];
        mConnectionLostTime = 0;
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

        // Must come before loadObdExecution, which reads mObdExecFileName.
        initFileNames();
        // The accumulators must exist before resetRealtimeValues and the protocol callbacks touch
        // them.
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

        // mUsedDeviceId is still 0 here, so the device list is only reordered if a device has id
        // 0.
        mObdExec = loadObdExecution();

        // mLogService is still null during onCreate, so logSettings skips logging this first load.
        reloadSettings();

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;
    }

    /**
     * Activity polling runs during a drive or while an external app waits for its drive; motion
     * sensors run only during a drive.
     */
    private void checkActivityAndMotion() {
        boolean activity_active, motion_active;
        // An external app is waiting when login attempts are allowed and no external drive is
        // active yet.
        boolean outer_drive = mApp.isExternalApp() && mExternalTryLogin && !mExternalDrive;

        activity_active = mCurrentDrive != null || outer_drive;
        motion_active = mCurrentDrive != null;

        String logMsg = String.format("Activity detection active: %b with state (%b, %b)", activity_active, mCurrentDrive != null, outer_drive);
        mLogService.logFile(logMsg, true);
        if (activity_active) {
            mActivityRecognitionManager.activityPollingStart();
        }
        else {
            mActivityRecognitionManager.activityPollingEnd();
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

    /**
     * Builds one JSON entry per bonded device with default flags; peripheral is set to false,
     * which handleBTChanges does not treat as a peripheral.
     */
    private JSONArray actuallyGetPairedDevices(BluetoothAdapter btAdap) {


        JSONArray deviceInfos = new JSONArray();
        try {
            for (BluetoothDevice btDevice : btAdap.getBondedDevices()) {
                JSONArray uuids = new JSONArray();
                ParcelUuid[] deviceUuids = btDevice.getUuids();
                if (deviceUuids != null) {
                    for(ParcelUuid uuid: deviceUuids) {
                        uuids.put(uuid.getUuid().toString());
                    }
                }
                JSONObject deviceInfo = new JSONObject();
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
            Log.d(TAG, "JSONException", ex);
        }
        return deviceInfos;
    }
    /**
     * When the adapter is off, this enables it and answers from a one-shot receiver once the
     * adapter reports on or off; otherwise it answers at once.
     */
    public void getPairedDevices(CallbackContext context) {
            final BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter() ;

            // setBluetooth returns the result of enable(), which only means the request started,
            // hence the wait for ACTION_STATE_CHANGED.
            if (!btAdap.isEnabled()) {
                if (!setBluetooth(true)) {
                    context.error("Bluetooth could not be turned on");
                    return;
                }

                // answer once the adapter reports it is switched on, or that it stayed off
                registerReceiver(new BroadcastReceiver() {
                                     public void onReceive(Context context1, Intent intent) {
                                         String action = intent.getAction();
                                         if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                                             int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                                             if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                                                 // Unregistering before answering keeps the callback
                                                 // to one answer even if the state changes again.
                                                 unregisterReceiver(this);
                                                 if (state == BluetoothAdapter.STATE_ON)
                                                     context.success(actuallyGetPairedDevices(btAdap));
                                                 else
                                                     context.error("Bluetooth could not be turned on");
                                             }
                                         }
                                     }
                                 },
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            } else {
                context.success(actuallyGetPairedDevices(btAdap));
            }
    }

    /**
     * Returns true when the adapter is already in the requested state; otherwise returns whether
     * enable() or disable() accepted the request.
     */
    private static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }



    /**
     * While a drive is in a break, new stop markers are ignored, so the marker from before the
     * break survives; -1 is stored as "none", and endCurrentDrive skips negative ids.
     */
    private void setLastKnownLocationSampleId(String key, long value) {
        if (mCurrentDrive != null && mLastBreakRule != BreakRuleType.NoBreak) {
            return;
        }
        try {
            mLastKnownSamples.put(key, value);
            mLogService.logFile(String.format("setLastKnownLocationId: %d with key: %s", value, key), true);
        } catch (JSONException ex) {
            Log.d(TAG, "JSONException", ex);
        }
    }


    public DeviceMode getDeviceMode() {
        return mDeviceMode;
    }

    /**
     * Starts or ends drives for plain Bluetooth devices (peripherals) and keeps the UI informed.
     * It does nothing but broadcast the step while a single OBD manager holds the drive.
     */
    public void handleBTChanges() {
        if (mApp2CarManagerStopped) {
            notifyObdStep();
            return;
        }

        JSONObject connectedDevice = mBTDevices.deviceConnected();
        boolean deviceConnected = connectedDevice==null?false:true;
        // The connected device counts as a peripheral when its "peripheral" field is missing or
        // JSON null; entries built by actuallyGetPairedDevices carry false and do not count.
        boolean peripheralDevice =deviceConnected? connectedDevice.isNull("peripheral"):false;
        if (deviceConnected && peripheralDevice) {

            mPrelDeviceMode = DeviceMode.BTDeviceNonObd;

            mBgMsgHandler.removeCallbacks(mBTDisconnectRunnable);
            stopStartupCountdown();

            // The peripheral's MAC address becomes the serial number of the new drive.
            if (mCurrentDrive == null) {
                try {
                    mSerialNo = mBTDevices.deviceConnected().getString("macAddress");
                    startDrive(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // With a drive running, a different MAC address means another device took over, so
                // the serial number is switched and a drive start is posted to the worker.
                if (!mSerialNo.isEmpty()) {
                    String lastMacAddress = null;
                    try {
                        lastMacAddress = mBTDevices.deviceConnected().getString("macAddress");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (lastMacAddress != null) {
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
            mBgMsgHandler.postDelayed(mBTDisconnectRunnable, 10000); // stop the drive if still disconnected after 10 seconds
        }

        notifyObdStep();
        broadcastBTStatusUpdates();
    }

    /**
     * Ends the drive as a final chunk after clearing the accumulators and the protocol step.
     */
    private void forceStopDrive() {
        mLogService.logFile(  "Lost contact with device", true);
        resetRealtimeValues();
        mLastPclStep = 0;
        mLastStartLocation = null;
        endCurrentDrive(true, "forceStopDrive");
    }

    /**
     * Shows a high-priority notification only while a known device is connected: one text when the
     * service runs without a drive, another when the service is not started.
     */
    private void notifyDrive(Context context){
        int mId = 0;
        String contentTitle = "";
        String contentText = "";
        boolean isNotify = false;
        EnerfyApp myApp = EnerfyApp.getSingleton(context);
        boolean isObdServiceStarted = myApp.isObdServiceStarted();
        if (isObdServiceStarted) {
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
            String CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createNotificationChannel(context);
            }
            NotificationManager mNotifyManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent mIntent = new Intent(context, WebViewActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for pending intents on recent Android versions; the
            // intent only opens the activity.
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

    /**
     * High-importance channel for drive prompts, separate from the silent foreground channel;
     * creating a channel that already exists is allowed and keeps its importance.
     */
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
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL_ID;
    }
    /**
     * Also true while a drive exists, even after stopObd cleared mIsObdStarted.
     */
    public boolean isObdStarted() {
        return mIsObdStarted || mCurrentDrive!=null;
    }
    /**
     * For Bluetooth non-OBD devices, completion simply means a device is connected.
     */
    public boolean isObdCompleted() {
        if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
            return mBTDevices.deviceConnected() != null;
        }
        return mIsObdCompleted;
    }

    public boolean getAutoStopLocationServices() {
        return mAutoStopLS;
    }

    /**
     * Each setter commits to the preferences before setting its field; the listener from
     * addNotifications then runs reloadSettings, which loads the same value again.
     */
    public void setAutoStopLocationServices(boolean isAutoStop) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AutoStopLS", isAutoStop);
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

    /**
     * Takes effect for the next chunk check in maybeEndCurrentDrive.
     */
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

    /**
     * Auto-connect changes which mode updateServiceMode picks, so location tracking and the
     * service mode are re-evaluated at once.
     */
    public void setAutoConnectDevice(boolean autoConnect) {
        logSettings("setAutoConnectDevice");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AutoConnectDevice", autoConnect);
        editor.commit();
        mAutoConnectDevice = autoConnect;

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

    public boolean getAlarmAvoidCalls() {
        return mAlarmAvoidCalls;
    }

    public void setAlarmAvoidCalls(boolean allowed) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AlarmAllowCalls", allowed);
        editor.commit();
        mAlarmAvoidCalls = allowed;
    }

    public boolean getDriverMode() {
        return mDriverMode;
    }
    /**
     * A positive seconds value schedules a return to driver mode, for example at 1000 s since boot
     * with 600 the reset time is 1600; the reset time itself is not persisted.
     */
    public void setDriverMode(boolean driverMode, int seconds) {
        double time = SystemClock.elapsedRealtime() / 1000;

        mDriverMode = driverMode;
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
    /**
     * Persisted so the gate on networks and location survives restarts.
     */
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
    /**
     * time must not be null; reloadSettings reads back 0 or less as null.
     */
    public void setLastDriveStopTime(Date time) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("LastDriveStopTime", time.getTime());
        editor.commit();
        mLastDriveStopTime = time;
    }

    public Date getAlarmDriveNotStartedTime() {
        return mAlarmDriveNotStartedTime;
    }
    public void setAlarmDriveNotStartedTime(Date time) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("AlarmDriveNotStartedTime", time.getTime());
        editor.commit();
        mAlarmDriveNotStartedTime = time;
    }

    // device pairing

    public void pairDevice(DeviceItem device, String serial, boolean isNonObd) {
        mWorker.updateLocationService();

        // With a serial number, only BLE devices are added to the bound list and no pairing runs;
        // without one, classic and BLE devices are paired and the outcome is broadcast through
        // broadcastPairInfo.
        if (serial != null) {
            if (device.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth) {
                if (mNetworkBLE != null) {
                    mNetworkBLE.addDevice(serial, device.getDeviceName());
                }
            }
        }
        else if (device.getNetworkType() == DeviceItem.NetworkType.Bluetooth) {
            // Every listener outcome sends one pair broadcast: bonded or success as true, error
            // and stop as false with a message.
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
            // The BLE path reports a single success flag; failure is reported as "Device not
            // found".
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

        // Pairing mode gets past setServiceMode's early return and stops managers with
        // manuallyStopped true, which ends any current drive before the managers restart.
        updateServiceMode(StartObdMode.Pairing);
    }

    /**
     * The BLE helpers below do nothing, or return null or an empty array, while no BLE network
     * exists.
     */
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

    /**
     * null reloads the saved id (0 when none is stored); -1 selects a temporary non-OBD drive
     * without saving it; any other id is saved and becomes the used device.
     */
    public void setDevice(Integer type) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The null path returns before mIsDeviceChanged is touched, so it never forces a restart.
        if (type == null) {
            mUsedDeviceId = 0;
            int deviceType = settings.getInt("DeviceUsed", -1);
            if (deviceType != -1) {
                mUsedDeviceId = deviceType;
            }
            return;
        }

        if (mUsedDeviceId != type) {
            mIsDeviceChanged = true;
        }
        // For example, with id 5 in use, setDevice(-1) sets mIsDeviceChanged and the temporary
        // flag while mUsedDeviceId stays 5.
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

    /**
     * Linear search of the execution's device list; null when the id is absent.
     */
    private DeviceItem lookupDevice(int type) {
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
     * Decision order: not started gives Stopped; OBD started gives ObdStarted; paused gives a
     * background mode; otherwise a foreground mode, auto-connecting only when auto-connect is on
     * and the user has not stopped OBD by hand.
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


    /**
     * Tells setServiceMode why it is called; only Default may be skipped by its early return, and
     * Startup keeps the first stopManagers from ending a drive.
     */
    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;
        public static StartObdMode fromInteger(int x) {
            switch(x) {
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every call refreshes the context, the app, the version and the GPS check time; the full
        // setup below runs only on the first call after creation or after onDestroy.
        Log.e(TAG, "onStartCommand");

        double start = SystemClock.elapsedRealtime() / 1000;

        mContext = getApplicationContext();
        mApp = EnerfyApp.getSingleton(mContext);

        mGpsLastDistanceCheck = start;

        mAppVersion = 0;
        try {
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // START_STICKY may restart the service with a null intent, which the extras check below
        // allows for.
        if (!mIsStarted) {
            mIsStarted = true;

            // Logging must exist before reloadSettings and obdThreadStartup, which both log.
            mLogService = OBDLogService.getSingleton(this);
            mStateLogService = StateLogService.getInstance(this);
            mNetworkBT = null;
            mNetworkBLE = null;

            mLogService.setLogEnabled(true);
            mLogService.logFile(String.format("OBDService for Android started (app version %d).", mAppVersion), true);

            // Receives control, peripheral and activity broadcasts; onDestroy unregisters it
            // through obdThreadStop.
            mInfoReceiver = new InfoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(OBD_CONTROL);
            filter.addAction(BTDeviceReceiver.BT_HANDLE_DRIVE);
            filter.addAction("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE");
            filter.addAction(ActivityRecognitionManager.ACTIVITY_EVENT_CHANGE);
            registerReceiver(mInfoReceiver, filter);

            mServiceMode = ObdServiceMode.BackgroundStarted;
            mIsStarted = true;

            mTimeFormat = new SimpleDateFormat("hh:mm:ss.SSS");

            mNumUploadedDrives = 0;

            mLastPclStep = 0;
            mLastNetStep = 0;

            mUsedDeviceId = 0;

            reloadSettings();

            // A passed ddInterval is saved as the chunk length before the drives start.
            if (intent != null && intent.getExtras() != null) {
                // a new drive data interval passed
                if (intent.getExtras().containsKey("ddInterval")) {
                    setDriveDataInterval(intent.getIntExtra("ddInterval", 300));
                }
            }

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // Defaults to 0 here, while getLastDeviceId treats a missing value as -1.
            int deviceType = settings.getInt("DeviceUsed", 0);
            mUsedDeviceId = deviceType;
            mTryDevice = lookupDevice(mUsedDeviceId);

            // init obd execution
            obdThreadStartup();

            // init service
            updateServiceMode(StartObdMode.Startup);

            // update notification
            setForegroundService(0, 0);
        }

        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mIsStarted) {
            return;
        }

        // Clearing the flag first makes the updateServiceMode below resolve to Stopped.
        mIsStarted = false;

        // stop obd execution
        obdThreadStop();

        updateServiceMode();

        mLogService.logFile("OBDService for Android stopped (stop).", true);
    }

    /**
     * Applies a service mode by starting or stopping the managers on the worker thread. Since &&
     * binds tighter than ||, it returns early when the mode is unchanged under Default with no
     * device change, or under Default whenever a drive exists.
     */
    private void setServiceMode(final ObdServiceMode serviceMode, final StartObdMode mode) {
        if ((serviceMode == mServiceMode) && (mode == StartObdMode.Default) &&  !mIsDeviceChanged
            || (mode == StartObdMode.Default) && (mCurrentDrive != null)) {
            return;
        }

        Runnable startRunnable;

        // Whole seconds: the milliseconds are divided as a long before widening, so 12345 ms gives
        // 12.0.
        double now = SystemClock.elapsedRealtime() / 1000;
        final ObdServiceMode lastServiceMode = mServiceMode;

        // auto-connect modes are only taken over when logged in
        boolean isLoggedIn = mApp.isLoggedIn();

        // A logged-out user keeps the previous mode instead of switching to a mode that runs
        // managers.
        if (isLoggedIn || (serviceMode != ObdServiceMode.ObdStarted &&
                serviceMode != ObdServiceMode.BackgroundAutoConnect60 &&
                serviceMode != ObdServiceMode.ForegroundAutoConnect60)) {

            mServiceMode = serviceMode;
        }

        // The device may have changed since the last call, so the try device is looked up again.
        mTryDevice = lookupDevice(mUsedDeviceId);

        mLogService.logFile(String.format("setServiceMode: %d, %d, %d, %d",
                serviceMode.ordinal(), mode.ordinal(), mUsedDeviceId, mDeviceMode.ordinal()), true);

        // True for Obd, Electric and BTDeviceNonObd.
        boolean isObdMode = mDeviceMode != DeviceMode.NonObd;

        // Managers run only for a logged-in user, and only when forced by pairing or restart, when
        // OBD is started, or when an auto-connect mode applies outside NonObd.
        if (isLoggedIn && (mode == StartObdMode.Pairing
                || mode == StartObdMode.Restart
                || serviceMode == ObdServiceMode.ObdStarted
                || (isObdMode && (serviceMode == ObdServiceMode.BackgroundAutoConnect60
                                || serviceMode == ObdServiceMode.ForegroundAutoConnect60)))) {

            // the previous mode already had the managers running
            boolean isFirstAfterObdStart = lastServiceMode == ObdServiceMode.ObdStarted
                    || lastServiceMode == ObdServiceMode.BackgroundAutoConnect60
                    || lastServiceMode == ObdServiceMode.ForegroundAutoConnect60;

            // A temporary -1 device skips the managers entirely and posts a NonObd drive.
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
                // The managers already run from the previous mode, so only the fast-connect flag
                // changes, with no restart.
                if (isFirstAfterObdStart && !mIsDeviceChanged && mode == StartObdMode.Default) {
                    updateNetManagers(mTryDevice, serviceMode);
                } else {
                    // A fresh start clears the try count, the steps, the break state and the
                    // lost-connection time, and sets the grace period to its default.
                    mPrelDeviceMode = DeviceMode.Obd;
                    mIsObdCompleted = false;
                    mTryCount = 0;
                    mBreakWithinSeconds = DEFAULT_BREAK_TIME;
                    mConnectionLostTime = 0;
                    mLastMaxNetStep = 0;
                    mLastMaxPclStep = 0;
                    mLastBreakRule = BreakRuleType.NoBreak;
                    mLastBreakTime = 0;

                    // The countdown runs until notifyObdStep sees completion or
                    // STARTUP_MAX_TIME_SECONDS passes.
                    startStartupCountdown();


                    startRunnable = new Runnable() {
                        @Override
                        public void run() {
                            stopManagers(mode == StartObdMode.Pairing);
                            Log.e(TAG, "startOBD - OBD mode");
                            startManagers(mTryDevice, serviceMode);
                        }
                    };

                    mBgMsgHandler.removeCallbacks(startRunnable);
                    // Stopping and starting run together on the worker thread, so the manager
                    // lists are never rebuilt while another task iterates them there.
                    mBgMsgHandler.post(startRunnable);
                }
            }
        } else {
            // Managers stop on the worker; a Startup call does not end a drive that
            // endOrOpenCurrentDrive reopened. The nested post clears mIsObdCompleted after work
            // already queued there.
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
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

            // Stops the pending break countdown broadcast while no managers run.
            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
        }

        // Any mode change restarts the same-spot window, so checkEndDuringGps waits for 300 fresh
        // entries again.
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
     * Opens a new drive in the database unless one is open or an external app is in use. The
     * preliminary device mode becomes the drive's mode, and the managers are narrowed to the one
     * serving it.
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
        // mCurrentDrive is null here, so this only closes open database drives as non-final and
        // triggers an upload check; reason "startDrive" keeps it from restarting the managers.
        endCurrentDrive(false, "startDrive");

        // Starts and ends at the same time; validity depends on driveOk and on a logged-in user in
        // updateDrive.
        mCurrentDrive = newDrive(mActiveHead, mActiveExec, driveOk, startTime, startTime);

        // A Bluetooth peripheral drive stops every protocol manager, while Obd and Electric drives
        // keep the connected manager only; NonObd touches none.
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
        // Remembers the current position as the start position of this session.
        mLastStartLocation = mLastLocation;

        updateServiceMode(startMode);
        broadcastStartChanged();

        handleBTChanges();
    }

    public void stopObd(boolean manuallyStopped) {
        mLogService.logFile(String.format("OBDService for Android stopped (stopObd, manualStopped:%b).", manuallyStopped), true);
        mIsObdStarted = false;
        stopStartupCountdown();

        // In the new app, an OBD drive is ended and, if a device is still connected and the user
        // logged in, a fresh one is started on the worker; the early return then leaves the
        // service mode as it was.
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

        // Only the fallback path below records a manual stop, which blocks auto-connect modes
        // until startObd, pauseService or loggedIn clears it.
        mObdManualStopped = manuallyStopped;

        // Set directly so the updateServiceMode below compares against ForegroundStarted; Force
        // bypasses the early return anyway.
        mServiceMode = ObdServiceMode.ForegroundStarted;
        endCurrentDrive(true, "stopObd called");
        updateServiceMode(StartObdMode.Force);
        broadcastStartChanged();
    }

    public void stopObd() {
        stopObd(true);
    }

    public Integer getLastDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 stands for "no device saved" and is turned into null.
        int id = prefs.getInt(("DeviceUsed"), -1);
        return id == -1 ? null : id;
    }

    public DeviceItem getLastDevice() {
        Integer deviceId = getLastDeviceId();
        if (deviceId != null) {
            for (DeviceItem device : mObdExec.getComputers()) {
                if (device.getComputerId() == deviceId) return device;
            }
        }
        return null;
    }

    private void startManagers(final DeviceItem device, final ObdServiceMode serviceMode) {
        mLogService.logFile(String.format("startManagers - %s (1)", mTimeFormat.format(new Date()) ), true);

        // Nothing starts before permissions are granted in the new permission mode; a later
        // askedForPermission forces another attempt.
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }

        // Fast connect is used only when OBD was started explicitly, not in the auto-connect
        // modes.
        boolean fastConnect = (serviceMode == ObdServiceMode.ObdStarted);

        startNetworks();
        // Reloaded because downloadObdExec may have replaced the definition file since the last
        // start.
        mObdExec = loadObdExecution();


        // With no known device, every protocol is created on both networks; otherwise only the
        // known device's network and protocol.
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

        // External devices have no manager here; only location tracking is re-evaluated for them.
        if (device == null || device.getProtocolType() == DeviceItem.ProtocolType.External) {
            mWorker.updateLocationService();
        }

        // Each manager gets the execution before the device lists and the listener are set and
        // before it starts.
        for (ProtocolManager protMgr: mProtocolMgrs) {
            protMgr.setExec(mObdExec);
        }
        // Each network only gets devices of its own network type.
        for (NetworkManager netMgr: mNetworkMgrs) {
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

    private void updateNetManagers(final DeviceItem device, final ObdServiceMode serviceMode) {
        boolean fastConnect = (serviceMode == ObdServiceMode.ObdStarted);
        for (NetworkManager netMgr: mNetworkMgrs) {
            netMgr.setFastConnect(fastConnect);
        }
    }

    private void stopManagers(boolean manuallyStopped) {
        Log.e(TAG, String.format("stopManagers - %s (1)", mTimeFormat.format(new Date()) ) );
        if (manuallyStopped) {
            endCurrentDrive(true, "stopManagers");
        }
        mActiveHead = null;
        mActiveExec = null;
        mIsObdConnected = false;
        mLastStartLocation = null;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0;

        // Protocol managers are stopped with true; the lists are then emptied, so the next
        // startManagers builds new instances.
        for (ProtocolManager protMgr: mProtocolMgrs) {
            protMgr.stop(true);
        }
        mProtocolMgrs.clear();
        mNetworkMgrs.clear();
    }

    /**
     * Creates the json, bin and drives directories under the files directory and fixes the paths
     * of the downloaded definition and binary.
     */
    private void initFileNames() {

        // Temp OBDExec location
        File jsonDir = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), JSON_DIRECTORY));
        if (!jsonDir.exists())
            jsonDir.mkdirs();
        mObdExecFileName = jsonDir.getAbsolutePath() + "/obd.json";


        // OBD2 binary location
        File binDir = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), BIN_DIRECTORY));
        if (!binDir.exists())
            binDir.mkdirs();
        mObd2BinFileName = binDir.getAbsolutePath() + "/iOBD2.bin";

        // Drives location
        File drivesDir = new File (String.format("%s/%s/", getApplicationContext().getFilesDir().getAbsolutePath(), DRIVE_DIRECTORY));
        if (!drivesDir.exists())
            drivesDir.mkdirs();
    }

    private void obdThreadStartup() {
        // Startup order: the foreground handler and the preferences listener first, then the
        // database, the stores and the worker thread, the wait for the worker, and only then tasks
        // that post to mBgMsgHandler.
        mWorkerLoopSync = new Object();
        mFgMsgHandler = new ForegroundMsgHandler();
        addNotifications();
        mNoteMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mVehicleDb = new VehicleDbAdapter(this);
        mVehicleDb.open();
        mBTDevices = MyBTDevices.getInstance(getApplicationContext());
        mLogService.logFile(String.format("BT Devices from startup: %s", mBTDevices.allDevices().toString()), true);
        mActivityRecognitionManager = ActivityRecognitionManager.getInstance(new Handler(), getApplicationContext());
        mAccMgr = AccelerometerManager.getInstance(getApplicationContext());
        mLastKnownSamples = new JSONObject();
        mTravelDistance = 0;
        mPrelDeviceMode = DeviceMode.Obd;
        // Peripheral mode is assumed by default and switched to Obd when a reopened drive or the
        // device list says otherwise.
        mDeviceMode = DeviceMode.BTDeviceNonObd;
        mLastConnectedManager = null;
        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;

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
                    // A known device with a non-null peripheral field counts as an OBD device.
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
                // The while loop re-checks the flag, so a spurious wakeup cannot end the wait
                // early.
                while (!mWorkerLoopRunning)
                    mWorkerLoopSync.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A non-empty device list from the bundled or downloaded definition lets the UI offer
        // devices at once.
        if (mObdExec.getComputers().size() > 0) {
            mDeviceListLoaded = true;
            notifyObdStep();
        }

        // Timers, handleBTChanges and checkActivityAndMotion need mBgMsgHandler and the worker's
        // location client, which exist only now.
        mWorker.startObdTimers();
        handleBTChanges();
        checkActivityAndMotion();
        notifyObdStep();
    }

    private void obdThreadStop() {
        // The receiver is unregistered first so no broadcast reaches handlers that are being torn
        // down.
        unregisterReceiver(mInfoReceiver);
        // On the worker thread, which also uses the managers' lists and restarts the managers
        // (startManagersAll); quitSafely runs it first and drops what it posts.
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                stopManagers(true);
            }
        });
        mBgMsgHandler.getLooper().quitSafely();
        try {
            // Waits until Looper.loop has returned and the worker has stopped location updates.
            mWorkerLooperThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closed only after the join, so no worker task can still use the database.
        mVehicleDb.close();
    }

    /**
     * Stops the BLE scan and lets updateServiceMode pick a background mode; clearing the manual
     * stop re-enables auto-connect on resume.
     */
    public void pauseService() {
        if (!mIsStarted) {
            return;
        }
        mBgMsgHandler.sendEmptyMessage(MSG_STOP_SCAN);
        mServicePaused = true;
        mObdManualStopped = false;
        updateServiceMode(StartObdMode.Default);
    }

    /**
     * Restarts the BLE scan, returns to a foreground mode and sends the current Bluetooth status.
     */
    public void resumeService() {
        if (!mIsStarted) {
            return;
        }
        mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);
        mServicePaused = false;
        updateServiceMode(StartObdMode.Default);
        broadcastBTStatusUpdates();
    }

    public void wakeupFromPush() {
        if (!mIsStarted) {
            return;
        }
        mLogService.initNewLog();
        mBgMsgHandler.sendEmptyMessage(MSG_WAKEUP_PUSH);
    }

    public void logUserId() {
        if (mApp.getUserId() == 0) {
            mLogService.logFile("active userId: nil", true);
        } else {
            mLogService.logFile(String.format("active userId: %d", mApp.getUserId()), true);
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off; undoWakeLock releases it and
     * drops the instance so the next call creates a new one.
     */
    private void doWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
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
     * Silent, badge-less channel for the persistent foreground notification.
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

    /**
     * Shows the persistent notification with a close action; that action broadcasts OBD_CONTROL
     * with foreground false, which InfoReceiver turns into undoForegroundService.
     */
    public void setForegroundService(int param1, int param2) {
        mLogService.logFile("setForegroundService", true);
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
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        Intent closeIntent = new Intent(OBD_CONTROL);
        closeIntent.putExtra("foreground", false);
        closeIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        PendingIntent closeAction = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, channelId).setContentTitle(title).setContentText(text)
                        .setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_note)
                        .addAction(R.drawable.ic_action_remove, "Close Service", closeAction).setTicker(title)
                        .setWhen(now).build());
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    private void undoForegroundService() {
        mLogService.logFile("undoForegroundService", true);
        stopForeground(true);
    }

    /**
     * Empty list while no execution definition is loaded.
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

    /**
     * Counts closed drives still waiting in the database, not files on disk.
     */
    public int getFilesLeft() {
        return mNumFinishedDrives;
    }

    public int getFilesUploaded() {
        return mNumUploadedDrives;
    }

    /**
     * For example 300 plus 120 gives 420 seconds; endCurrentDrive sets it back to 300.
     */
    public void addSecondsBeforeBreak(int seconds) {
        mBreakWithinSeconds += seconds;
    }

    public boolean isDriveActive() {
        return mCurrentDrive != null;
    }

    /**
     * Fraction of the chunk interval since the drive chunk started: 150 s into a 300 s interval
     * gives 150000/300000 = 0.5. Values above 1.0, including the Infinity from an interval of 0,
     * are capped at 1.0.
     */
    public double getPartialDrivePercent() {
        if (mCurrentDrive == null) {
            return 0.0;
        }
        double percent = (double) (new Date().getTime() - mCurrentDrive.getStartTime().getTime())
                / (mDriveDataInterval * 1000);
        return percent > 1.0 ? 1.0 : percent;
    }

    private void resetObdValue(OBDParamValue value) {
        value.cumValue = 0;
        value.cumCount = 0;
        value.resetNextTime = false;
    }

    /**
     * Clears only slots marked by prepareRealtimeValuesForReset, so a slot is cleared by the first
     * reading after a stored sample, not at the moment the sample is stored.
     */
    private void checkResetObdValue(OBDParamValue value) {
        if (value.resetNextTime) resetObdValue(value);
    }

    private void createRealtimeValues() {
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

    private void prepareRealtimeValuesForReset() {
        for (int ix = 0; ix < mValuePids.length; ix++) {
            mValuePids[ix].resetNextTime = true;
        }
    }

    /**
     * Float average rounded to the nearest int: 30, 31, 32 give 31, and 1, 2 give 1.5, rounded to
     * 2; null when the slot holds no readings.
     */
    private Integer getAvgObdValue(OBDParamValue value) {
        return value.cumCount > 0 ? Math.round(((float) value.cumValue / (float) value.cumCount)) : null;
    }

    private int getAvgObdValue(OBDParamValue value, int defaultValue) {
        return value.cumCount > 0 ? Math.round(((float) value.cumValue / (float) value.cumCount)) : defaultValue;
    }

    /**
     * A null reading (the overload below) adds nothing, so the slot's average stays null if it was
     * just cleared.
     */
    private void addObdValue(OBDParamValue value, int add) {
        value.cumCount++;
        value.cumValue += add;
    }

    private void addObdValue(OBDParamValue value, Integer num) {
        if (num != null) addObdValue(value, num.intValue());
    }

    /**
     * Runs at creation, at start and after any preference change, so the fields always follow the
     * stored values; the defaults here apply when a key was never written.
     */
    private void reloadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLogEnabled = prefs.getBoolean ("LogService", false);
        mDriveMode = prefs.getInt("DriveMode", 0);
        mAutoStopLS = prefs.getBoolean("AutoStopLS", false);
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
        mPermissionsDone = prefs.getBoolean("PermissionsDone", false);

        long ms = prefs.getLong("LastDriveStopTime", 0);
        // 0 or a negative value stands for "never".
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

    /**
     * Every key change reloads all settings, including writes made by this service's own setters.
     */
    private void addNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Kept in a field: the preferences hold their listeners only weakly.
        mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                reloadSettings();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private void resetBreakSamples() {
        mLastSample = null;
        mLastOkSample = null;
        mLastRpmRuleSample = null;
        mLastSpeedRuleSample = null;
        mFirstZeroRuleSample = null;
    }

    /**
     * Closes the open drive chunk. A non-final call only closes database rows for upload. A final
     * call clears the drive, the break samples and the alerts, resets location and distance, and
     * restarts the managers unless the reason is "startDrive" or "loggedOut".
     */
    private void endCurrentDrive(boolean finalChunk, String reason) {
        Log.d(TAG, String.format("endCurrentDrive (%d)", finalChunk ? 1 : 0));
        mBreakWithinSeconds = DEFAULT_BREAK_TIME;
        // An invalid drive (no user id) is announced before it is cleared, so the UI can discard
        // it.
        if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
            Intent intent = new Intent(OBD_INVALID_DRIVE);
            intent.setPackage(PACKAGE_INTENT_RECEIVER);
            sendBroadcast(intent);
        }
        if (finalChunk) {
            mLogService.logFile(String.format("endCurrentDrive (finalChunk) - REASON %s", reason), true);
            broadcastStartChanged();
            setLastDriveStopTime(new Date());
            mCurrentDrive = null;
            resetBreakSamples();
            // Sent again after mCurrentDrive is cleared, so receivers see started false for the
            // ended drive.
            broadcastStartChanged();
            cancelAlertBreakTime();
            cancelAlertMaxSpeed();
        }
        Date now = new Date();
        if (finalChunk) {
            try {
                // latest of the known stop samples
                long lastId;
                // Picks the largest stop marker: with DEVICE_DISCONNECT 50, EXIT_VEHICLE 80 and
                // SPEED_STOP -1 the result is 80, and with all absent it stays -1 and is not
                // logged.
                if (!mLastKnownSamples.isNull(DEVICE_DISCONNECT)) {
                    lastId = mLastKnownSamples.getLong(DEVICE_DISCONNECT);
                } else {
                    lastId = -1L;
                }
                if (!mLastKnownSamples.isNull(EXIT_VEHICLE) && mLastKnownSamples.getLong(EXIT_VEHICLE) > lastId) {
                    lastId = mLastKnownSamples.getLong(EXIT_VEHICLE);
                }
                if (!mLastKnownSamples.isNull(SPEED_STOP) && mLastKnownSamples.getLong(SPEED_STOP) > lastId) {
                    lastId = mLastKnownSamples.getLong(SPEED_STOP);
                }
                if (lastId >= 0L) {
                    mLogService.logFile(String.format("FinishDrive >> cleanSamples with 'lastId': %d", lastId), true);
                }
                mLatestSample = null;
                mLatestRowId = -1L;
            } catch (JSONException e) {
                Log.d(TAG, "JSONException", e);
            }
        }
        // Closes the open database rows as final or partial; the finished count then tells the
        // upload check how many are waiting.
        mVehicleDb.endDrives(now, finalChunk);
        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        // Starts an upload at once if the backoff allows; the method also re-arms the one-second
        // upload timer.
        mBgMsgHandler.checkUploadFiles();
        if (finalChunk) {
            mNoLocationSampleCounter = 0;
            mWorker.updateLocationService();
            checkActivityAndMotion();
            broadcastBTStatusUpdates();
            mTravelDistance = 0.0;
            mActivityRecognitionManager.setInVehicle(1);
            // After a logout or inside startDrive the managers must stay stopped; after any other
            // final end they are started again to look for a device.
            if (!reason.equals("startDrive") && !reason.equals("loggedOut")) {
                startManagersAll();
            }
            notifyObdStep();
        }
    }

    /**
     * Runs on the worker at startup: the database is asked to end drives given now, 60 and true,
     * and a drive it still reports as current is reopened with its stored device mode.
     */
    private void endOrOpenCurrentDrive() {
        Date now = new Date();
        mVehicleDb.endDrives(now, 60, true);
        mCurrentDrive = mVehicleDb.findCurrentDrive();
        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        if (mCurrentDrive != null) {
            mDeviceMode = mPrelDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
        }
    }

    /**
     * Creates each network once and hands it the matching devices; the BLE scan is queued on the
     * worker, and all of it waits for permissions in the new permission mode.
     */
    private void startNetworks() {
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }
        if (mNetworkBT == null) {
            mNetworkBT = new NetworkBT(mContext, mLogService);
            ArrayList<DeviceItem> list = filterDeviceItems(mNetworkBT.getNetworkType());
            mNetworkBT.setDeviceList(list);
        }
        if (mNetworkBLE == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mNetworkBLE = new NetworkBLE(mContext, mLogService);
            ArrayList<DeviceItem> list = filterDeviceItems(mNetworkBLE.getNetworkType());
            mNetworkBLE.setDeviceList(list);
            mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);
        }
    }

    /**
     * The row is inserted first so it has an id, then updateDrive fills in validity, ids and PIDs.
     */
    private DriveItem newDrive(PidHead head, OBDExecution execution, boolean isValid, Date startTime, Date endTime) {
        DriveItem drive = new DriveItem(startTime, endTime, null, mDeviceMode.ordinal(), false, null, "", "", false);
        mVehicleDb.insertDrive(drive);
        updateDrive(drive, isValid, head, execution);
        return drive;
    }

    /**
     * Writes the current mode, ids and PIDs into the drive. A valid drive gets the logged-in
     * user's id, but stays without one (invalid) when no user is logged in.
     */
    private void updateDrive(DriveItem drive, boolean isValid, PidHead head, OBDExecution execution) {
        drive.setDeviceMode(mDeviceMode.ordinal());
        drive.setFinalChunk(false);
        if (isValid) {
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
        if (mVin == null) {
            mVin = "";
        }
        drive.setVin(mVin);
        drive.setSerialNo(mSerialNo);
        drive.setBoxRemoved(mBoxRemoved);
        if (head != null) {
            for (int ix = 0; ix < Math.min(10, head.getPids().size()); ix++) {
                OBDPid pid = head.getPids().get(ix);
                // Two hex bytes per PID: mode 1 with PID 0x0D gives "010D". At most ten PIDs are
                // stored, matching the ten accumulators.
                drive.setPid(String.format("%02X%02X", pid.getMode(), pid.getPid()), ix);
            }
        }
        if (execution != null) {
            for (int ix = 0; ix < Math.min(10, execution.getPidPreInits().size()); ix++) {
                OBDPid pid = execution.getPidPreInits().get(ix);
                String pidName = String.format("%02X%02X", pid.getMode(), pid.getPid());
                Integer calculated = pid.calcResponse();
                // The calculated value is stored when available, otherwise the raw response
                // string.
                String pidValue = calculated != null ? String.format("%s", calculated) : pid.getResponse();
                drive.setInitPid(pidName, ix);
                drive.setInitPidValue(pidValue, ix);
            }
        }
        mVehicleDb.updateDrive(drive);
    }

    // Returns {BreakRuleType, break time in seconds since boot}
    private Object[] checkEndDuringGps(BreakRuleType currentType, double currentBreakTime) {
        // Decides the break rule for GPS-only drives and returns it with its break time. A fresh
        // check needs 10 s since the last one and 300 buffered entries; until then an existing
        // SameSpot break is kept with its time.
        double now = SystemClock.elapsedRealtime() / 1000L;
        BreakRuleType breakType = BreakRuleType.NoBreak;
        int length = mGpsDistances.length;
        int startIx = mGpsDistanceStartIx;
        int endIx = mGpsDistanceEndIx;
        // Entries between the indexes with wrap-around: start 5 and end 2 in 310 slots give 310 -
        // 5 + 2 = 307.
        int count = startIx > endIx ? length - startIx + endIx : endIx - startIx;
        double breakTime;
        if (!((int) (now - mGpsLastDistanceCheck) >= GPS_CHECK_EVERY_SECONDS && count >= GPS_CHECK_LAST_SECONDS)) {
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
            while (true) {
                int nextIx = (ix + 1) % length;
                if (nextIx == mGpsDistanceEndIx) {
                    break;
                }
                distance += mGpsDistances[ix];
                ix = nextIx;
            }
            // Less than 200 m in the window means the car has not moved, and the break starts now.
            if (distance < GPS_MIN_DISTANCE) {
                breakType = BreakRuleType.SameSpot;
                breakTime = now;
            } else {
                breakTime = 0.0;
            }
        } else {
            breakTime = 0.0;
        }
        JSONObject connected = mBTDevices.deviceConnected();
        if (mCurrentDrive.getDeviceMode() == DeviceMode.BTDeviceNonObd.ordinal() && connected == null
                && !mActivityRecognitionManager.isInVehicle()) {
            // A peripheral drive with no connected device and no in-vehicle activity is in a
            // LostConnection break; an existing one keeps its start time, otherwise the break
            // starts now.
            breakTime = currentType != BreakRuleType.LostConnection ? now : currentBreakTime;
            breakType = BreakRuleType.LostConnection;
        }
        return new Object[]{breakType, breakTime};
    }

    // Returns {BreakRuleType, break time in seconds since boot}
    private Object[] checkEndDuringObd(BreakRuleType currentType, double currentBreakTime) {
        // Applies the OBD break rules in order, so a later match overrides an earlier one: idle,
        // same rpm, zero rpm and speed, then lost connection. Break times are seconds since boot,
        // taken from the sample that started the condition.
        double now = SystemClock.elapsedRealtime() / 1000L;
        BreakRuleType breakType = BreakRuleType.NoBreak;
        // When no sample has arrived for over 5 seconds, the rpm and speed rule samples are
        // dropped so stale readings cannot trigger the same-rpm rule.
        if (mLastSample != null && mLastSample.getTimeSinceStartup() > 0.0
                && (int) (now - mLastSample.getTimeSinceStartup()) > 5) {
            mLastRpmRuleSample = null;
            mLastSpeedRuleSample = null;
        }
        double breakTime;
        if (mLastOkSample != null && mLastOkSample.getTimeSinceStartup() > 0.0 && !mActivityRecognitionManager.isInVehicle()) {
            breakTime = mLastOkSample.getTimeSinceStartup();
            // Idle: no sample with rpm or speed for more than 10 seconds while not detected in a
            // vehicle.
            if ((int) (now - breakTime) > 10) {
                breakType = BreakRuleType.IdleExceeded;
            }
        } else {
            breakTime = 0.0;
        }
        if (mLastRpmRuleSample != null && mLastRpmRuleSample.getTimeSinceStartup() > 0.0
                && mLastSpeedRuleSample.getTimeSinceStartup() > 0.0 && !mActivityRecognitionManager.isInVehicle()) {
            double rpmTime = mLastRpmRuleSample.getTimeSinceStartup();
            int speedSeconds = (int) (now - mLastSpeedRuleSample.getTimeSinceStartup());
            // Same rpm for over 20 s while speed has not changed for over 60 s.
            if ((int) (now - rpmTime) > 20 && speedSeconds > 60) {
                breakType = BreakRuleType.SameRpmExceeded;
                breakTime = rpmTime;
            }
        }
        if (mFirstZeroRuleSample != null && mFirstZeroRuleSample.getTimeSinceStartup() > 0.0) {
            double zeroTime = mFirstZeroRuleSample.getTimeSinceStartup();
            // Zero rpm and speed for more than 3 seconds in a row.
            if ((int) (now - zeroTime) > 3) {
                breakType = BreakRuleType.ZeroExceeded;
                breakTime = zeroTime;
            }
        }
        // An incomplete connection counts as lost unless activity recognition still says
        // in-vehicle; an existing LostConnection break keeps its start time.
        if (!mIsObdCompleted && !mActivityRecognitionManager.isInVehicle()) {
            breakTime = currentType != BreakRuleType.LostConnection ? now : currentBreakTime;
            breakType = BreakRuleType.LostConnection;
        }
        return new Object[]{breakType, breakTime};
    }

    /**
     * Did the break status change since last?
     */
    private void maybeEndCurrentDrive() {
        // Runs on each storeSample tick on the worker. It evaluates the break rule for the drive,
        // stops OBD through the main thread when the grace period runs out, splits long drives
        // into chunks, and broadcasts the seconds left.
        java.util.Date curTime = new java.util.Date();
        double curTimeDbl = SystemClock.elapsedRealtime() / 1000;

        BreakRuleType between = BreakRuleType.NoBreak;
        double breakTime;
    	int seconds;
        boolean isLoggedInUser = mCurrentDrive.getUserId() != null;

        if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd) {
        	// Is the non-OBD timeout reached yet?
        	if ( ((int)(curTimeDbl-mCurrentDrive.getTimeSinceStartup())) > mApp.getNonObdTimeout()) {
        		// Used all of the delay time or more, so end the OBD now.
				mFgMsgHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	stopObd(false);
			        }
			    });
				return;
        	}
        	if (isLoggedInUser) {
        		Object[] values = checkEndDuringGps(mLastBreakRule, mLastBreakTime);
        		between = (BreakRuleType) values[0];
        		breakTime = (Double) values[1];
        	}
        	else {
        		// If there is no user logged in during this period then force a break.
        		between = BreakRuleType.LostConnection;
        		breakTime = mCurrentDrive.getTimeSinceStartup();
        	}
        }
        else {
        	// Normal OBD device
        	if (isLoggedInUser) {
        		Object[] values = checkEndDuringObd(mLastBreakRule, mLastBreakTime);
        		between = (BreakRuleType) values[0];
        		breakTime = (Double) values[1];
        	}
        	else {
        		// If there is no user logged in during this period then force a break.
        		between = BreakRuleType.LostConnection;
        		breakTime = mCurrentDrive.getTimeSinceStartup();
        	}

        }

        if (isLoggedInUser) {
	        if (between != BreakRuleType.NoBreak) {
		    	// The first tick of a break fixes its start, so later ticks count from the same
		    	// moment.
		    	if (mLastBreakTime == 0) {
		    		mLastBreakTime = breakTime;
		    	}
		    	// For example, a break starting at 1000 s, seen at 1250 s with a 300 s window,
		    	// leaves 300 - 250 = 50 seconds, which is broadcast; at 1301 s OBD stops.
		    	seconds = (int)(curTimeDbl-mLastBreakTime);
		    	int breakSeconds = mBreakWithinSeconds;
		    	if (seconds > breakSeconds) {
	            	mFgMsgHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	stopObd(false);
	                    }
	                });
	            	return;
		    	}
		    	seconds = breakSeconds-seconds; // We want the seconds left before the next break.
	        } 
	        else {
	        	mLastBreakTime = 0;
	        	// If a significant time has passed, save the existing sample in its own drive.
	        	seconds = (int)(curTimeDbl-mCurrentDrive.getTimeSinceStartup());
	        	// The first chunk is cut once it exceeds mDriveDataInterval (300 s gives a cut at
	        	// 301 s); while closed drives are still waiting for upload, chunks run for an
	        	// hour.
	        	if ( (mNumFinishedDrives == 0 && seconds > mDriveDataInterval) ||
	        		 (mNumFinishedDrives > 0 && seconds > 60*60)) {
	        		mLogService.logFile("Drive data chunk completed", true);
	        		// The new chunk keeps the original drive start, so the server can join the
	        		// chunks into one drive.
	        		java.util.Date savedStartTime = mCurrentDrive.getDriveStartTime();
	        		endCurrentDrive(false, "");
	        		mCurrentDrive = newDrive(mActiveHead, mActiveExec, true, savedStartTime, curTime);
	        	}
	        	seconds = 0;
	        }
	        // Leaving a break arms the 60 s log-off timer; entering one turns logging on.
	        if (between != mLastBreakRule) {
		    	if (between == BreakRuleType.NoBreak) {
		    		startStopLogTimer();
		    	}
		    	else {
		    		mLogService.setLogEnabled(true);
		    	}
	        }
        } 
        else {
        	// Without a logged in user the OBD is stopped once the lost connection time limit is used up.
        	if (mLastBreakTime == 0) {
        		mLastBreakTime = breakTime;
        	}
        	// Without a user the window is 900 s while OBD is started, otherwise the grace period,
        	// and never more than 1200 s, so 300 + 1000 added seconds still gives 1200.
        	int breakSeconds = mIsObdStarted ? 900 : mBreakWithinSeconds;
        	if (breakSeconds > 1200) {
        		breakSeconds = 1200;
        	}
        	double elapsed = (int)(curTimeDbl-mLastBreakTime);
        	if (elapsed > breakSeconds) {
            	mFgMsgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	stopObd(false);
                    }
                });
        	}
        	return;
        }

        if (between != BreakRuleType.NoBreak) {
            String buff = String.format("Break rule %d with seconds left %d", between.ordinal(), seconds);
            mLogService.logFile(buff, true);
        }
        
        broadcastBreak(between, seconds);

        // MSG_BROADCAST_BREAK is re-armed every 1250 ms only while a break rule holds. Removing it
        // first keeps a single pending copy.
        mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
        if (between != BreakRuleType.NoBreak) {
            mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1250);
        }

        // Stored for the next tick and for updateStartupCountdown, which stays silent while a
        // break rule holds.
        mLastBreakRule = between;
        if (between == BreakRuleType.NoBreak) {
            mLastBreakTime = 0;
        }
    }

    /**
     * Adds each PID reading into its accumulator slot, validates an invalid drive on the first
     * non-zero speed, and updates the samples the break rules measure from.
     */
    private void processNewSample(SampleItem sample, ProtocolManager protocol) {
        if (mCurrentDrive == null)
            return;
        
        PidHead head = protocol.getHead();

        for (int i = 0; i < head.getPids().size(); ++i) {
            PidBody pid = head.getPids().get(i);
            Integer curValue = sample.getPidValue(i);
            if (curValue == null) {
	        	// Without a reading, a PID that may reuse its previous value keeps its old sum;
	        	// any other PID has its slot cleared if a reset is pending.
	        	if (!pid.isUsePreviousValue()) {
	        		checkResetObdValue(mValuePids[i]);
	        	}
            }
            else {
        		checkResetObdValue(mValuePids[i]);
            }
            
            addObdValue(mValuePids[i], curValue);

        }
    	mActiveHead = protocol.getHead();
    	mActiveExec = protocol.getExec();

        // Without a user on the drive, see if we are driving yet
        if (mCurrentDrive.getUserId() == null) {
	        Integer speed = sample.getSpeed();
	        // The first non-zero speed makes the drive valid, plays the connection sound and seeds
	        // both rule samples.
	        if (speed != null && speed != 0) {
	        	alertDriving();
	            updateDrive(mCurrentDrive, true, mActiveHead, mActiveExec);
	        	// Save this as a "last seen" drive on/off rule sample
				mLastSpeedRuleSample = mLastRpmRuleSample = sample;
	        }
        }

        // Save last known samples
        if (sample.getRpm() != null && sample.getSpeed() != null) {
	        // In an idle run only the first zero sample is kept, so the zero rule measures from
	        // the start of idling.
	        if (sample.getRpm() == 0 && sample.getSpeed() == 0) {
	        	// Idle
	        	if (mFirstZeroRuleSample == null) {
	        		// First zero sample
	        		mFirstZeroRuleSample = sample;
	        	}
	        }
	        else {
	        	// Driving
	            mLastOkSample = sample;
	            // Any movement ends the zero run.
	            mFirstZeroRuleSample = null;
	        }
		
	        // Rule 3: keep the last sample where the RPM changed
			if (mLastRpmRuleSample != null && mLastRpmRuleSample.getRpm() != null &&
	        		mLastRpmRuleSample.getRpm().intValue() != sample.getRpm().intValue()) {
				// For example, rpm going from 800 to 850 moves the rule sample here, while a
				// steady 800 leaves it in place.
				mLastRpmRuleSample = sample;
			}
	
			// Rule 5: keep the last sample where the speed changed
			if (mLastSpeedRuleSample != null && mLastSpeedRuleSample.getSpeed() != null &&
	        		mLastSpeedRuleSample.getSpeed().intValue() != sample.getSpeed().intValue()) {
				mLastSpeedRuleSample = sample;
	       	}
        }

        mLastSample = sample;
    }


    /**
     * Writes the drive with its samples into a text file named after its start time; the name is
     * unique only to the second.
     */
    private String writeDriveToDisk(DriveItem drive) throws IOException {
        File baseDir = new File(String.format("%s/%s/",
                mContext.getFilesDir().getAbsolutePath(), DRIVE_DIRECTORY));
        if (!baseDir.exists())
            baseDir.mkdirs();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String fileName = String.format("%s/%s.txt", baseDir.getAbsoluteFile(),
                dateFormat.format(drive.getStartTime()));

        drive.writeToFileVer4(fileName, mVehicleDb);

        return fileName;
    }

    /**
     * Saves the device id and uploads it on a background thread; mDeviceUploaded becomes true only
     * after the server accepted it, and nothing happens without an auth token.
     */
    private void setFixedDevice(final int deviceId) {
    	final String authToken = mApp.getAuthToken();
    	if (authToken == null) {
    		return;
    	}

        mFixedDevice = lookupDevice(deviceId);

        SharedPreferences.Editor prefEditor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        prefEditor.putInt("DeviceUsed", deviceId);
        prefEditor.commit();

        // Upload device to server!
        new Thread(new Runnable() {
            @Override
            public void run() {
                DriveService conn = new DriveService(OBDService.this, authToken);
                try {
                    conn.updateDeviceItem(deviceId);
                    mDeviceUploaded = true;
                    broadcastDeviceUpdate();
                } catch (WebServiceException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Logs the upload state of the fixed device and the whole execution definition for debugging.
     */
    public void dumpExecution() {
        StringBuilder builder = new StringBuilder();
        DeviceItem device = mFixedDevice;
        String localRes = "No device connected.";
        if (device != null) {
            if (mDeviceUploaded)
                localRes = String.format("Device %d uploaded OK.",
                        device.getComputerId());
            else
                localRes = String.format("Device %d upload failed (or not done).", device.getComputerId());
        }
        builder.append(String.format("%s\r\n", localRes));

        if (mObdExec != null)
            builder.append(mObdExec.toString());

        Log.d(TAG, builder.toString());
    }
    
	/**
	 * Activity.RESULT_OK is -1, which is why the worker passes -1 when the permissions are already
	 * granted; any other result leaves everything as it was.
	 */
	public void askedForPermission(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
            setPermissionsDone(true);
            mWorker.newUpdateLocationService();
	    	updateServiceMode(StartObdMode.Force);
		}
	}
	
    /**
     * Compares year, month and day in the device's default time zone.
     */
    private boolean isSameDay(java.util.Date date1, java.util.Date date2) {
        java.util.Calendar calendar1 = java.util.Calendar.getInstance();
        calendar1.setTime(date1);
        java.util.Calendar calendar2 = java.util.Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
        		calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
        		calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Plays the connection sound when audio is enabled; for app id 100 only when getMalk equals
     * one fixed value, for any other app id always.
     */
    private void alertDriving() {
    	try {
    		int audioResource = 0;
    		if (mApp.getAppId() == 100) {
    			String malk = mApp.getMalk();
    			if (malk != null && malk.equals("27044216-54e6-47b7-baef-0fa4b2344942")) {
	    			audioResource = R.raw.enerfy_connection;
    			}
    		}
    		else {
        		audioResource = R.raw.enerfy_connection;
    		}
    		if (audioResource != 0) {
	    		if (mDriveAudioActive) {
	    	    	if (mMediaPlayer != null)
	    	    		mMediaPlayer.release();
	    	    	mMediaPlayer = MediaPlayer.create(this.getApplicationContext(), audioResource);
	    	    	mMediaPlayer.start();
	    		}
    		}
    	}
    	catch (Exception e) {
    		// Could not alert via sound
    		e.printStackTrace();
    	}
    }
    /**
     * Shows the break-time notification at most once per drive; cancelAlertBreakTime, called when
     * a drive ends, re-arms it.
     */
    private void alertBreakTime() {
    	if (!mAlarmBreakTimeEnabled) {
    		return;
    	}
    	if (mAlarmBreakTimeAlerted) {
    		return;
    	}
    	
    	mAlarmBreakTimeAlerted = true;
    	Intent intent1 = new Intent(this, WebViewActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JSONObject langText = mApp.getLanguageTexts();
		String alertText = "";
		try {
			alertText = langText.getString("Alert_BreakTimeText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
		long when = System.currentTimeMillis();
		long[] vibrate = {500, 500, 500, 500, 500};
		
		Notification noti = new Notification.Builder(this)
		        .setContentTitle("Enerfy")
		        .setContentText(alertText)
				.setContentIntent(pIntent)
			    .setSmallIcon(R.drawable.icon_note)
			    .setTicker("Enerfy")
		        .setVibrate(vibrate)
		        .setWhen(when)
			    .build();
		
		mNoteMgr.notify(NOTIFICATION_BREAK_TIME, noti);
		
		Intent mIntent = new Intent(ALERT_INFO_INTENT);
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 1); // Type 1 is Break time.
		sendBroadcast(mIntent);
    }
    private void cancelAlertBreakTime() {
    	if (!mAlarmBreakTimeAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(NOTIFICATION_BREAK_TIME);
    	mAlarmBreakTimeAlerted = false;
    }
    /**
     * storeSample calls this on every tick above the limit; the flag keeps it to one notification
     * until the speed drops back and cancelAlertMaxSpeed runs.
     */
    private void alertMaxSpeed() {
    	if (!mAlarmMaxSpeedEnabled) {
    		return;
    	}
    	if (mAlarmMaxSpeedAlerted) {
    		return;
    	}
    	
    	mAlarmMaxSpeedAlerted = true;
    	Intent intent1 = new Intent(this, WebViewActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JSONObject langText = mApp.getLanguageTexts();
		String alertText = "";
		try {
			alertText = langText.getString("Alert_MaxSpeedText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
		long when = System.currentTimeMillis();
		long[] vibrate = {500, 500, 500, 500, 500};
		
		Notification noti = new Notification.Builder(this)
		        .setContentTitle("Enerfy")
		        .setContentText(alertText)
				.setContentIntent(pIntent)
			    .setSmallIcon(R.drawable.icon_note)
			    .setTicker("Enerfy")
		        .setVibrate(vibrate)
		        .setWhen(when)
			    .build();
		
		mNoteMgr.notify(NOTIFICATION_MAX_SPEED, noti);
		
		Intent mIntent = new Intent(ALERT_INFO_INTENT);
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 2); // Type 2 is Maximum speed.
		sendBroadcast(mIntent);
    }
    private void cancelAlertMaxSpeed() {
    	if (!mAlarmMaxSpeedAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(NOTIFICATION_MAX_SPEED);
    	mAlarmMaxSpeedAlerted = false;
    }
    /**
     * Has no enable setting; partialUploaded triggers it when bit 1 of the server alarm is set,
     * and the flag keeps it to one notification.
     */
    private void alertHighDivision() {
    	if (mAlarmHighDivisionAlerted) {
    		return;
    	}
    	mAlarmHighDivisionAlerted = true;
    	Intent intent1 = new Intent(this, WebViewActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JSONObject langText = mApp.getLanguageTexts();
		String alertText = "";
		try {
			alertText = langText.getString("Alert_HighDivisionText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
		long when = System.currentTimeMillis();
		long[] vibrate = {500, 500, 500, 500, 500};
		
		Notification noti = new Notification.Builder(this)
		        .setContentTitle("Enerfy")
		        .setContentText(alertText)
				.setContentIntent(pIntent)
			    .setSmallIcon(R.drawable.icon_note)
			    .setTicker("Enerfy")
		        .setVibrate(vibrate)
		        .setWhen(when)
			    .build();
		
		mNoteMgr.notify(NOTIFICATION_HIGH_DIVISION, noti);
		
		Intent mIntent = new Intent(ALERT_INFO_INTENT);
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 3); // Type 3 is High division.
		sendBroadcast(mIntent);
    }
    private void cancelHighDivision() {
    	if (!mAlarmHighDivisionAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(NOTIFICATION_HIGH_DIVISION);
    	mAlarmHighDivisionAlerted = false;
    }
    /**
     * Replaces "[amount]" with the whole number part of used, so 123.9 gives "123"; a value of 0
     * or less gives an empty string.
     */
    private void alertHighUsage(double used) {
    	if (mAlarmHighUsageAlerted) {
    		return;
    	}
    	mAlarmHighUsageAlerted = true;
    	Intent intent1 = new Intent(this, WebViewActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JSONObject langText = mApp.getLanguageTexts();
		String alertText = "";
		try {
			alertText = langText.getString("Alert_HighUsageText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        String curLimit = "";
        if (used > 0)
        	curLimit = String.format("%d", (long) used);
        alertText = alertText.replace("[amount]", curLimit);
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
		long when = System.currentTimeMillis();
		long[] vibrate = {500, 500, 500, 500, 500};
		
		Notification noti = new Notification.Builder(this)
		        .setContentTitle("Enerfy")
		        .setContentText(alertText)
				.setContentIntent(pIntent)
			    .setSmallIcon(R.drawable.icon_note)
			    .setTicker("Enerfy")
		        .setVibrate(vibrate)
		        .setWhen(when)
			    .build();
		
		mNoteMgr.notify(NOTIFICATION_HIGH_USAGE, noti);
		
		Intent mIntent = new Intent(ALERT_INFO_INTENT);
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 4); // Type 4 is Maximum usage.
		sendBroadcast(mIntent);
    }
    private void cancelHighUsage() {
    	if (!mAlarmHighUsageAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(NOTIFICATION_HIGH_USAGE);
    	mAlarmHighUsageAlerted = false;
    }
    /**
     * Shows at most one notification per calendar day; if the language text is missing, nothing is
     * shown and the date is not saved, so a later call tries again.
     */
    private void alertDriveNotStarted() {
		// Check if done today:	
		if (mAlarmDriveNotStartedTime != null) {
			java.util.Date now = new java.util.Date();
			if (isSameDay(mAlarmDriveNotStartedTime, now)) {
				// Alarm already done today
				return;
			}
		}
		JSONObject langText = mApp.getLanguageTexts();
		String alertText = "";
		try {
			alertText = langText.getString("Alert_DriveNotStarted");
		} catch (JSONException e) {
			return ;
		}
    	// Save date
    	setAlarmDriveNotStartedTime(new java.util.Date());

		Intent intent1 = new Intent(this, WebViewActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);

		long when = System.currentTimeMillis();
		long[] vibrate = {500, 500, 500, 500, 500};
		
		Notification noti = new Notification.Builder(this)
			    .setContentTitle("Enerfy")
		        .setContentText(alertText)
				.setContentIntent(pIntent)
			    .setSmallIcon(R.drawable.icon_note)
			    .setTicker("Enerfy")
		        .setVibrate(vibrate)
		        .setWhen(when)
			    .build();
		
		mNoteMgr.notify(NOTIFICATION_DRIVE_NOT_STARTED, noti);
		
		Intent mIntent = new Intent(ALERT_INFO_INTENT);
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 5); // Type 5 is Drive not started.
		sendBroadcast(mIntent);
    }

    /**
     * Broadcasts the seconds left of the startup window once a second and restarts OBD when it
     * runs out. For example, started at 1000 s and checked at 1030 s it sends 90 - 30 = 60; past
     * 90 s it calls startObd(Restart).
     */
    public void updateStartupCountdown() {
    	if (mLastBreakRule != BreakRuleType.NoBreak)
    		return;

    	int seconds = (int) ((SystemClock.elapsedRealtime() / 1000) - mStartupStartTime);
    	if (seconds > STARTUP_MAX_TIME_SECONDS) {
    		// Startup took too long, restart
        	startObd(StartObdMode.Restart);
    	} else {
    		broadcastBreak(BreakRuleType.Startup, STARTUP_MAX_TIME_SECONDS - seconds);
    	}

    	// Re-armed on every call, so the countdown keeps ticking until stopStartupCountdown
    	// removes the message.
    	mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
        mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_STARTUP_COUNTDOWN, 1000);
    }

    private void stopStartupCountdown() {
    	mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
    	mStartupStartTime = 0;
    }

    /**
     * The start time is set before the first update, so that update broadcasts the full 90
     * seconds.
     */
    private void startStartupCountdown() {
    	mStartupStartTime = SystemClock.elapsedRealtime() / 1000;
    	mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
        mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_STARTUP_COUNTDOWN, 1000);

        updateStartupCountdown();
    }

    private void startStopLogTimer() {
        mBgMsgHandler.removeMessages(MSG_STOP_LOG);
        // MSG_STOP_LOG fires once, 60 s after the last call. Each call pushes it back.
        mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_LOG, STOP_LOG_MS);
    }

    /**
     * Recomputes whether the connection is complete and broadcasts the step. Electric needs only
     * the network steps, Bluetooth peripherals a connected device, and Obd both step counters at
     * their positive maxima (net 3/3 with protocol 4/5 is incomplete); NonObd keeps the previous
     * value.
     */
    private void notifyObdStep() {
        double nowTime = SystemClock.elapsedRealtime() / 1000;
        boolean wasObdCompleted = mIsObdCompleted;
        if (mDeviceMode != DeviceMode.NonObd) {
            if (mDeviceMode == DeviceMode.Electric) {
                mIsObdCompleted = mLastMaxNetStep > 0 && mLastNetStep >= mLastMaxNetStep;
            } else if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
                mIsObdCompleted = mBTDevices.deviceConnected() != null;
            } else if (mLastMaxNetStep > 0 && mLastMaxPclStep > 0) {
                mIsObdCompleted = mLastNetStep >= mLastMaxNetStep && mLastPclStep >= mLastMaxPclStep;
            } else {
                mIsObdCompleted = false;
            }
        }
        // Becoming complete stops the startup countdown and arms the log-off timer; losing
        // completion turns logging on and records when the connection was lost.
        if (mIsObdCompleted != wasObdCompleted) {
            if (mIsObdCompleted) {
                stopStartupCountdown();
                startStopLogTimer();
                mConnectionLostTime = 0.0;
                mIsGpsCompleted = false;
            } else {
                mLogService.setLogEnabled(true);
                mConnectionLostTime = nowTime;
            }
        }
        boolean completed = (mDeviceMode == DeviceMode.Obd && (mIsObdCompleted || mLastBreakRule == BreakRuleType.NoBreak))
                || (mDeviceMode != DeviceMode.Obd && mLastBreakRule == BreakRuleType.NoBreak);
        String logMessage = String.format("ObdStep step=%d, completed=%b", mLastPclStep, completed);
        mLogService.logFile(logMessage, false);
        broadcastStep(mDeviceListLoaded, mLastEventDevice, mTryCount, mLastNetStep, mLastMaxNetStep,
                mLastPclStep, mLastMaxPclStep, completed);
    }

    /**
     * Reads the whole stream as UTF-8, ending every line with "\n", and closes the stream even
     * when reading fails.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {}
        }
        return sb.toString();
    }

    /**
     * Returns null when reading or parsing fails. The used device is moved to the front of the
     * device list: ids 3, 7, 9 with 7 in use become 7, 3, 9; if several devices share the id, the
     * last one found is moved.
     */
    private OBDExecution loadObdExecFromStream(InputStream is) {
        String json = null;
        try {
            json = convertStreamToString(is);
        } catch (IOException e) {}
        if (json == null)
            return null;
        Log.d(TAG, String.format("OBD json: %s", json));

        OBDExecution execution = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            execution = new OBDExecution();
            execution.readFromJson(jsonObject);
        } catch (JSONException e) {}
        if (execution == null)
            return null;

        // Move the used device to the front of the list
        DeviceItem usedDevice = null;
        for (DeviceItem item : execution.getComputers()) {
            if (item.getComputerId() == mUsedDeviceId)
                usedDevice = item;
        }
        if (usedDevice != null) {
            ArrayList<DeviceItem> computers = new ArrayList<>();
            computers.addAll(execution.getComputers());
            computers.remove(usedDevice);
            computers.add(0, usedDevice);
            execution.setComputers(computers);
        }
        return execution;
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, so the result is null and the
     * caller falls back to the bundled copy.
     */
    private OBDExecution loadObdExecFromFile(String fileName) {
        OBDExecution execution = null;
        try {
            FileInputStream is = new FileInputStream(fileName);
            try {
                execution = loadObdExecFromStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {}
        return execution;
    }

    public void loggedIn() {
        mBTDevices.changeDisabled(false);
        mObdManualStopped = false;
        updateServiceMode(StartObdMode.Default);
    }

    /**
     * Devices are disabled and the drive ends on the worker; the reason "loggedOut" keeps
     * endCurrentDrive from restarting the managers.
     */
    public void loggedOut() {
        mBTDevices.changeDisabled(true);
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                endCurrentDrive(true, "loggedOut");
            }
        });
    }

    /**
     * The downloaded definition wins; the bundled raw resource is the fallback, and null is
     * returned only when both fail.
     */
    public OBDExecution loadObdExecution() {
        OBDExecution execution = loadObdExecFromFile(mObdExecFileName);
        if (execution == null) {
            // Fall back to the bundled definition
            Resources res = getResources();
            try {
                InputStream is = res.openRawResource(R.raw.obd);
                try {
                    execution = loadObdExecFromStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {}
        }
        return execution;
    }

    /**
     * Same source order as loadObdExecution, but returns the raw JSON and lets a parse error
     * propagate.
     */
    public JSONObject loadObdExecutionJson() throws JSONException {
        String json = null;
        try {
            FileInputStream is = new FileInputStream(mObdExecFileName);
            try {
                json = convertStreamToString(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {}
        if (json == null) {
            // Fall back to the bundled definition
            Resources res = getResources();
            try {
                InputStream is = res.openRawResource(R.raw.obd);
                try {
                    json = convertStreamToString(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {}
        }
        if (json == null)
            return null;
        return new JSONObject(json);
    }

    /**
     * Appends one per-second distance in meters, computed as speed in m/s times one second and
     * rounded (4.6 gives 5, while 0 or negative gives 0). Once 300 entries are held, the oldest
     * one is dropped.
     */
    private void updateGpsDistances(double distance) {
        double value = 0.0;
        if (distance > 0.0)
            value = 1.0 * distance;
        int length = mGpsDistances.length;
        int count = mGpsDistanceStartIx > mGpsDistanceEndIx
                ? length - mGpsDistanceStartIx + mGpsDistanceEndIx
                : mGpsDistanceEndIx - mGpsDistanceStartIx;
        // For example, start 0 and end 300 hold 300 entries, so the value goes to slot 300 and the
        // window becomes 1..300.
        if (count >= GPS_CHECK_LAST_SECONDS) {
            // Buffer full: overwrite and drop the oldest entry
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceStartIx = (mGpsDistanceStartIx + 1) % length;
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        } else {
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        }
    }

    public void updateExternalTimer() {
        // Schedules MSG_LAST_PARTIAL ten seconds out while in external mode. Otherwise any pending one
        // is cancelled.
        if (mApp.isExternalApp()) {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
        } else {
            mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
        }
    }

    public void updateLocationService() {
        mWorker.updateLocationService();
    }

    /**
     * Clears the single-manager flag, re-checks Bluetooth and, when no drive is open, restarts the
     * existing managers on the worker.
     */
    private void startManagersAll() {
        mLogService.logFile("startManagersAll", true);
        mApp2CarManagerStopped = false;
        handleBTChanges();
        if (mCurrentDrive == null) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ProtocolManager p: mProtocolMgrs)
                        p.start();
                }
            });
        }
    }

    /**
     * Stops every protocol manager on the worker but leaves handleBTChanges active, so the
     * peripheral keeps controlling the drive.
     */
    private void stopManagersExceptApp2Car() {
        mLogService.logFile("stopManagersExceptApp2Car", true);
        mApp2CarManagerStopped = false;
        handleBTChanges();
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProtocolManager p: mProtocolMgrs)
                    p.stop(true);
            }
        });
    }

    /**
     * After this, handleBTChanges only broadcasts steps until startManagersAll, so peripheral
     * events cannot start competing drives.
     */
    private void stopManagersExcept(final ProtocolManager pmgr) {
        mLogService.logFile("stopManagersExcept", true);
        mApp2CarManagerStopped = true;
        handleBTChanges();
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProtocolManager p: mProtocolMgrs) {
                    if (p != pmgr)
                        p.stop(true);
                }
            }
        });
    }

    /**
     * Progress toward a valid drive: 150 m of 200 gives round(75.0) = 75, and anything above 200 m
     * gives 100.
     */
    public JSONObject getBTStatusUpdate() {
        JSONObject status = new JSONObject();
        long progress = Math.round(mTravelDistance / MIN_TRAVEL_DISTANCE * 100.0);
        long progressValidDrive = progress <= 100L ? progress : 100L;
        try {
            status.put("inVehicle", mActivityRecognitionManager.isInVehicle());
            status.put("currentActivity", mActivityRecognitionManager.getCurrentActivityGeneralized());
            status.put("connectedDevice", mBTDevices.deviceConnected());
            status.put("validDrive", mCurrentDrive != null && mCurrentDrive.getUserId() != null);
            status.put("progressValidDrive", progressValidDrive);
        } catch (JSONException e) {
            Log.d(TAG, "getBTStatusUpdate", e);
        }
        return status;
    }

    /**
     * Same fields as getBTStatusUpdate, sent as a broadcast; the connected device is included only
     * when present.
     */
    private void broadcastBTStatusUpdates() {
        JSONObject connectedDevice = mBTDevices.deviceConnected();
        Intent intent = new Intent(BT_STATUS_UPDATE);
        long progress = Math.round(mTravelDistance / MIN_TRAVEL_DISTANCE * 100.0);
        if (progress > 100L)
            progress = 100L;
        intent.putExtra("inVehicle", mActivityRecognitionManager.isInVehicle());
        intent.putExtra("currentActivity", mActivityRecognitionManager.getCurrentActivityGeneralized());
        if (connectedDevice != null)
            intent.putExtra("connectedDevice", connectedDevice.toString());
        intent.putExtra("validDrive", mCurrentDrive != null && mCurrentDrive.getUserId() != null);
        intent.putExtra("progressValidDrive", progress);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        getApplication().sendBroadcast(intent);
    }

    /**
     * Runs on the main thread; it only serves the break and startup countdown messages.
     */
    private class ForegroundMsgHandler extends Handler {

        private volatile boolean mPendingUpload = false;

        public ForegroundMsgHandler() {
        }

        /**
         * Sends the seconds left in the current break, for example 300 - 120 = 180, and re-arms
         * every second while a break exists; past the window it keeps polling without
         * broadcasting.
         */
        private void doBroadcastBreak() {
            if (mLastBreakTime == 0.0)
                return;
            int elapsed = (int) (SystemClock.elapsedRealtime() / 1000 - mLastBreakTime);
            if (elapsed <= mBreakWithinSeconds) {
                int remaining = mBreakWithinSeconds - elapsed;
                broadcastBreak(mLastBreakRule, remaining);
            }
            // Repeat every second
            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000L);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_BROADCAST_BREAK drives the break countdown and MSG_BROADCAST_STARTUP_COUNTDOWN the
            // startup countdown.
            if (msg.what == MSG_BROADCAST_BREAK) {
                doBroadcastBreak();
            }
            if (msg.what == MSG_BROADCAST_STARTUP_COUNTDOWN) {
                updateStartupCountdown();
            }
        }
    }

	/**
	 * Runs on the worker thread; each message below starts one maintenance task, and the periodic
	 * ones re-arm themselves.
	 */
	private class BackgroundMsgHandler extends Handler {
		/**
		 * Volatile because the upload thread clears it while the worker reads it; it keeps uploads
		 * to one at a time.
		 */
		private volatile boolean mPendingUpload;

		public BackgroundMsgHandler() {

		}

		/**
		 * The server's alarm field is a bit set: bit 1 raises the high-division alert and bit 2
		 * the high-usage alert with insuranceCost, so 3 raises both; nothing happens without a
		 * drive or an insurance.
		 */
		private void partialUploaded(JSONObject item) throws JSONException {
			if (mCurrentDrive == null) {
				return;
			}
			if (!mApp.hasInsurance()) {
				return;
			}

			int alarm = item.getInt("alarm");
			if ((alarm & 1) == 1) {
				alertHighDivision();
			}
			if ((alarm & 2)  == 2) {
				double insuranceCost = item.getDouble("insuranceCost");
				alertHighUsage(insuranceCost);
			}
		}

		/**
		 * Uploads the first finished drive on a new thread. On success the row is deleted and the
		 * backoff reset, and the latest partial result is fetched when more drives wait or a drive
		 * runs. On failure the retry interval doubles.
		 */
		private void startAnyUpload() {
			List<DriveItem> drives = mVehicleDb.getFinishedDrives();
			mNumFinishedDrives = drives.size();
			if (drives.size() > 0) {
				final DriveItem driveToUpload = drives.get(0);
				final int filesLeft = drives.size();
				final String authToken = mApp.getAuthToken();
				if (authToken == null) {
					return;
				}
				final int driveId  = driveToUpload.getId();
				final Date endTime = driveToUpload.getEndTime();
				mPendingUpload = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						DriveService driveService = new DriveService(OBDService.this, authToken);
						try {
							String filename;
							Log.d(TAG, "Upload start");
							broadcastUploadProgress(driveToUpload, UploadStatus.Start, 0);
							filename = writeDriveToDisk(driveToUpload);

							Date serviceStartTime = driveToUpload.getDriveStartTime();
							boolean finalChunk = driveToUpload.getFinalChunk();
							String driveSerialNo = driveToUpload.getSerialNo();
							mLogService.logFile(String.format("driveService:uploadFile %s (finalChunk %b)", filename, finalChunk), true);
							driveService.uploadFile(filename, serviceStartTime, finalChunk, new DriveService.UploadCallback() {
								@Override
								public void onProgress(int percent) {
									broadcastUploadProgress(driveToUpload, UploadStatus.Progress, percent);
								}
							});
							mLogService.logFile("driveService:uploadFile (done)", true);
							mNumUploadedDrives++;
							mVehicleDb.removeDrive(driveId);
							mNumFinishedDrives = mVehicleDb.getDrivesCount();

							double now = SystemClock.elapsedRealtime() / 1000;
							mLastUploadTime = now;
							mUploadInterval = 1;
							Log.d(TAG, "Upload end");
							int filesRemaining = filesLeft - 1;
							if (mCurrentDrive == null && mNumFinishedDrives == 0) {
								broadcastUploadDone(driveToUpload, null, 0, null, endTime, 0, mNumUploadedDrives);
							} else {
								// Waits before asking the server for the partial result of the
								// drive's serial number.
								Thread.sleep(2500);
								JSONObject item = driveService.getLastPartial(driveSerialNo);
								broadcastUploadDone(driveToUpload, null, 0, item, endTime, filesRemaining, mNumUploadedDrives);
								if (mIsObdStarted) {
									double enerfys = item.getDouble("enerfys");
									double enerfyTech = item.getDouble("enerfyTech");
								}
								partialUploaded(item);
							}

						} catch (Exception e) {
							Log.d(TAG, "Upload end");
							mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
							broadcastUploadDone(driveToUpload, e.getMessage(), 0, new JSONObject(), endTime, filesLeft, mNumUploadedDrives);
							double now = SystemClock.elapsedRealtime() / 1000;
							mLastUploadTime = now;
							mUploadInterval *= 2;
							if (mUploadInterval > MAX_UPLOAD_INTERVAL) {
								mUploadInterval = MAX_UPLOAD_INTERVAL;
							}
						} finally {
							mPendingUpload = false;
						}
					}
				}).start();
			}
		}

		/**
		 * Downloads the definition into mObdExecFileName; it is used from the next
		 * loadObdExecution, for example in startManagers.
		 */
		private void downloadObdExec() {

			new Thread(new Runnable() {
				@Override
				public void run() {
					String authToken = mApp.getAuthToken();
					if (authToken == null) {
						return;
					}
					DriveService driveService = new DriveService(OBDService.this, authToken);
					try {
						driveService.loadObdExecToFile(mObdExecFileName);
						mObdExecDownloaded = true;
						broadcastDeviceUpdate();
						Log.d(TAG, "Got and saved device items.");
					} catch (WebServiceException e) {
						Log.d(TAG, e.toString());
					}
				}
			}).start();
		}

		private void downloadObd2Bin() {

			new Thread(new Runnable() {
				@Override
				public void run() {
					String authToken = mApp.getAuthToken();
					if (authToken == null) {
						return;
					}
					DriveService driveService = new DriveService(OBDService.this, authToken);
					try {
						driveService.loadObd2FirmwareToFile(mObd2BinFileName);
						mObd2BinDownloaded = true;
						Log.d(TAG, "Got and saved iOBD2.");
					} catch (WebServiceException e) {
						Log.d(TAG, e.toString());
					}
				}
			}).start();
		}

		/**
		 * Sorts the directory's files oldest first and deletes all but the newest ten, so 14 files
		 * lose their 4 oldest; an IllegalArgumentException from the sort is caught and nothing is
		 * deleted.
		 */
		private void purgeFilesInDir(final String childDir, final int purgeOlderThanDays) {
			File dir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), childDir));
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			try {
				// sort files with oldest files first
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						return file1.lastModified() < file2.lastModified() ? -1
								: (file1.lastModified() > file2.lastModified() ? 1 : 0);
					}
				});

				for (int i = 0; i < files.length - 10; i++) {
					new File(String.format("%s/%s", dir.getAbsolutePath(), files[i].getName())).delete();
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
		}

		// removes any older data if present
		private void purgeAgingFiles() {
			purgeFilesInDir("logs", 7);
			purgeFilesInDir(DRIVE_DIRECTORY, 7);
		}


		/**
		 * Re-arms itself every second, then uploads only with a token, after the backoff interval
		 * and with no upload pending; for example, an interval of 8 means waiting 8 s after the
		 * last attempt.
		 */
		public void checkUploadFiles() {
			double now = SystemClock.elapsedRealtime() / 1000;
			if (!mBgMsgHandler.hasMessages(MSG_CHECK_UPLOAD)) {
				mBgMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_UPLOAD, UPLOAD_INTERVAL_MS);
			}
			if (mApp.getAuthToken() == null) {
				return;
			}
			if (mLastUploadTime + mUploadInterval > now) {
				return;
			}
			if (mPendingUpload) {
				return;
			}
			startAnyUpload();
		}

		/**
		 * Re-arms every minute and only downloads for a logged-in user.
		 */
		private void checkDownloadFiles() {
			if (!mBgMsgHandler.hasMessages(MSG_DOWNLOAD_FILES)) {
				mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, DOWNLOAD_RESOURCES_INTERVAL_MS);
			}
			if (mApp.getUserId() == 0) {
				return;
			}
			if (!mObdExecDownloaded) {
				downloadObdExec();
			}
			if (!mObd2BinDownloaded) {
				downloadObd2Bin();
			}
		}

		private void checkPurgeFiles() {
			if (!mBgMsgHandler.hasMessages(MSG_PURGE_FILES)) {
				mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, PURGE_INTERVAL_MS);
			}
			purgeAgingFiles();
		}

		/**
		 * Runs once a second during a drive: it checks breaks, averages the PID slots into a
		 * sample with GPS and motion data, stores it, advances validity and distance for non-OBD
		 * drives, and records speed-stop markers.
		 */
		private void storeSample() {
			if (!mBgMsgHandler.hasMessages(MSG_STORE_SAMPLE)) {
				mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, STORE_SAMPLE_INTERVAL_MS);
			}
			if (mCurrentDrive == null) {
				return;
			}
			// This may end or replace mCurrentDrive, hence the second null check below.
			maybeEndCurrentDrive();
			
			// load possibly adjusted current drive
			if (mCurrentDrive == null) {
				return;
			}
			Date now = new Date();
			Calendar nextBreakValidFrom = Calendar.getInstance();
			nextBreakValidFrom.setTime(mCurrentDrive.getDriveStartTime());
			// For example, with the default 14400 the alert becomes due four hours after the drive
			// start.
			nextBreakValidFrom.add(Calendar.SECOND, mAlarmBreakTimeValue);
			if (now.getTime() > nextBreakValidFrom.getTime().getTime()) {
				alertBreakTime();
			}

			Location lastSampleLocation = mLastSampleLocation;
			mLastSampleLocation = null;

			int currentBuffer = mAccMgr.getCurrentBuffer();
			// The sensors switch to the other buffer before the current one is read, so readings
			// taken during the read are not lost.
			mAccMgr.toggleBuffer();
			HashMap<String, Double[]> values = mAccMgr.sensorValues(currentBuffer);
			Double[] acc = values.get("acc");
			Double[] rot = values.get("rot");
			Double gpsSpeedKmh = null;
			Double accX = null;
			Double accY = null;
			Double accZ = null;
			Double rotX = null;
			Double rotY = null;
			Double rotZ = null;

			if (lastSampleLocation != null) {
				gpsSpeedKmh = lastSampleLocation.getSpeed() * 3.6;
			}

			// An axis array of any length other than 3 leaves all three axes null.
			if (acc.length == 3) {
				accX = acc[0];
				accY = acc[1];
				accZ = acc[2];
			}
			if (rot.length == 3) {
				rotX = rot[0];
				rotY = rot[1];
				rotZ = rot[2];
			}
			if (gpsSpeedKmh != null && gpsSpeedKmh < 0) {
				gpsSpeedKmh = null;
			}
			Double gpsSpeedMps = null;
			if (gpsSpeedKmh != null) {
				gpsSpeedMps = gpsSpeedKmh / 3.6;
			}


			SampleItem sample = new SampleItem(0, now, 
					lastSampleLocation != null ? lastSampleLocation.getAltitude() : null,
							lastSampleLocation != null ? (double)lastSampleLocation.getBearing() : null, 
							lastSampleLocation != null ? lastSampleLocation.getLatitude() : null, 
							lastSampleLocation != null ? lastSampleLocation.getLongitude() : null, 
							gpsSpeedKmh,
							accX, accY, accZ, rotX, rotY, rotZ);

			List<PidBody> pids = null;
			if (mActiveHead != null) {
				pids = mActiveHead.getPids();
			}
			for (int i = 0; i < mValuePids.length; i++) {
				Integer v = getAvgObdValue(mValuePids[i]);
				sample.setPidValue(v, i);
				if (pids == null || i >= pids.size()) {
					continue;
				}
				PidBody pidBody = pids.get(i);
				/**
				 * check if it is a Speed value
				 */
				if (mActiveHead != null && pidBody.getMode() == 1) {
					// In the OBD-II standard, mode 1 PID 0x0D is vehicle speed, so its average
					// drives the max-speed alert.
					if (pidBody.getPid() == 0x0D) {
						if (v != null && v > mAlarmMaxSpeedValue) {
							alertMaxSpeed();
						} else {
							cancelAlertMaxSpeed();
						}
					}
				}
			}
			DriveItem drive = mCurrentDrive;
			sample.setDriveId(drive.getId());

			mLatestRowId = mVehicleDb.insertSample(sample);
			// Non-OBD drives add the m/s speed as meters per tick until more than 200 m are
			// reached; the tick after that makes an invalid drive valid.
			if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd) {
				if (gpsSpeedMps != null) {
					updateGpsDistances(gpsSpeedMps);
					if (mTravelDistance <= MIN_TRAVEL_DISTANCE) {
						mTravelDistance += gpsSpeedMps;

						broadcastBTStatusUpdates();
					}
					else if (mCurrentDrive.getUserId() == null){
						mLogService.logFile("currentDrive is now valid (minimum travelDistance exceeded)", true);
						updateDrive(mCurrentDrive, true, null, null);
					}
				}
			}

			// Peripheral drives are also validated here once the distance has passed 200 m.
			if (mDeviceMode == DeviceMode.BTDeviceNonObd && mCurrentDrive != null && mCurrentDrive.getUserId() == null && mTravelDistance > MIN_TRAVEL_DISTANCE) {
				updateDrive(mCurrentDrive, true, null, null);
			}

			// Marks all slots so the next reading replaces the old sum instead of adding to it.
			prepareRealtimeValuesForReset();

			// On valid drives a move-to-stop transition stores this row as SPEED_STOP, and a
			// stop-to-move transition sets it back to -1.
			if (mLatestSample != null && mCurrentDrive != null && mCurrentDrive.getUserId() != null &&
					mLatestSample.getGpsSpeed() != null && sample.getGpsSpeed() != null) {
				if (mLatestSample.getGpsSpeed() > 0 && sample.getGpsSpeed() == 0) {
					setLastKnownLocationSampleId(SPEED_STOP, mLatestRowId);
				} else if (mLatestSample.getGpsSpeed() == 0 && sample.getGpsSpeed() > 0) {
					setLastKnownLocationSampleId(SPEED_STOP, -1);
				}
			}
			mLatestSample = sample;

			// OBD-mode samples were already broadcast in onSample.
			if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd || mDeviceMode == DeviceMode.Electric) {
				broadcastSample(drive, sample);
			}
		}

		/**
		 * Same countdown as the foreground handler's version; the refresh is scheduled on the
		 * foreground handler.
		 */
		private void doBroadcastBreak() {
			if (mLastBreakTime == 0) {
				return;
			}
			double now = SystemClock.elapsedRealtime() / 1000;
			int secondsLeft = (int)(now - mLastBreakTime);
			if (secondsLeft <= mBreakWithinSeconds) {
				secondsLeft = mBreakWithinSeconds - secondsLeft;
				broadcastBreak(mLastBreakRule, secondsLeft);
			}

			// schedule fg refresh
			mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
			mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000);
		}

		private void startScan() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}
			if (mNetworkBLE == null) {
				return;
			}
			mNetworkBLE.startScan(new NetworkBLE.ScanDeviceListener() {
				@Override
				public void scanInfo(JSONObject item) throws JSONException {
					broadcastScanInfo(item);
				}
			});
		}

		private void stopScan() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return;
			}
			if (mNetworkBLE == null) {
				return;
			}
			mNetworkBLE.stopScan();
		}

		private void wakeupFromPush() {
			if (mDeviceMode == DeviceMode.NonObd) {
				return;
			}
			if (mIsObdConnected) {
				return;
			}
			
		}

		/**
		 * Re-arms every 10 seconds and fetches the latest partial for external apps on its own
		 * thread. A 404 ends the external drive; a success marks it active and checks the alarms.
		 */
		private void checkLastPartial() {
			if (!mBgMsgHandler.hasMessages(MSG_LAST_PARTIAL)) {
				mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
			}

			final String authToken = mApp.getAuthToken();
			if (authToken == null) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					DriveService driveService = new DriveService(OBDService.this, authToken);
					try {
						double now = SystemClock.elapsedRealtime() / 1000;
						if (!mDriverMode && mResetDriverModeTime != 0 && now > mResetDriverModeTime) {
							setDriverMode(true, 0);
						}
						JSONObject item = driveService.getLastPartial2(mActivityRecognitionManager.getCurrentActivity(), mDriverMode);
						// we got a partial, forward the data to update on UI
						broadcastUploadDone(null, null, 0, item, null, 0, 0);
						
						mExternalDrive = true;
						partialUploaded(item);
					} catch (WebServiceException wse) {
						mLogService.logFile(String.format("driveService:exception %s", wse.toString()), true);
						if (wse.getStatusCode() == 404) {
							broadcastUploadDone(null, null, wse.getStatusCode(), null, null, 0, 0);
							mExternalDrive = false;
						}
					} catch (Exception e) {
						mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
					}
				}
			}).start();
		}

		/**
		 * Logging is turned off after 60 s without changes, except for two fixed user ids.
		 */
		private void stopLog() {
			int userId = mApp.getUserId();
			boolean keepLogOn = userId == 163474 || userId == 39598;
			if (!keepLogOn) {
				mLogService.setLogEnabled(false);
			}
		}

		/**
		 * After 15 minutes at full rate, an external login attempt stops and location tracking
		 * falls back to significant changes.
		 */
		private void stopExternalLocation() {
			mExternalTryLogin = false;
			mWorker.updateLocationService();
		}

		@Override
		public void handleMessage(Message msg) {
			// Each code calls one task. The upload, download, purge, store-sample and last-partial tasks
			// reschedule themselves.
			if (msg.what == MSG_CHECK_UPLOAD) {
				checkUploadFiles();
			}
			if (msg.what == MSG_DOWNLOAD_FILES) {
				checkDownloadFiles();
			}
			if (msg.what == MSG_PURGE_FILES) {
				checkPurgeFiles();
			}
			if (msg.what == MSG_STORE_SAMPLE) {
				storeSample();
			}
			if (msg.what == MSG_BROADCAST_BREAK) {
				doBroadcastBreak();
			}
			if (msg.what == MSG_START_SCAN) {
				startScan();
			}
			if (msg.what == MSG_STOP_SCAN) {
				stopScan();
			}
			if (msg.what == MSG_WAKEUP_PUSH) {
				wakeupFromPush();
			}
			if (msg.what == MSG_LAST_PARTIAL) {
				checkLastPartial();
			}
			if (msg.what == MSG_STOP_LOG) {
				stopLog();
			}
			if (msg.what == MSG_STOP_EXTERNAL_LOCATION) {
				stopExternalLocation();
			}
		}
	}

    /**
     * Registered in onStartCommand and run on the main thread; each action maps to one handler
     * below.
     */
    private class InfoReceiver extends BroadcastReceiver {

        public InfoReceiver() {
        }

        private void handleObdControl(Intent intent) throws JSONException {
            if (intent.getBooleanExtra("foreground", false)) {
                mStateLogService.logWithAction(StateLogService.LogAction.ACTION_SERVICE_FOREGROUND);
                setForegroundService(0, 0);
            } else {
                mStateLogService.logWithAction(StateLogService.LogAction.ACTION_SERVICE_BACKGROUND);
                undoForegroundService();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "InfoReceiver onReceive: " + intent.getAction());
            try {
                if (intent.getAction().equals(OBD_CONTROL)) {
                    handleObdControl(intent);
                } else if (action.equals(BTDeviceReceiver.BT_HANDLE_DRIVE) || action.equals("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE")) {
                    handleBTChanges();
                } else if (action.equals(ActivityRecognitionManager.ACTIVITY_EVENT_CHANGE)) {
                    // Acts only on a change of in-vehicle state: leaving the vehicle during a
                    // valid drive stores the latest row id as EXIT_VEHICLE, and entering it stores
                    // -1.
                    if (intent.getBooleanExtra("inVehicleChange", false)) {
                        boolean vehicle = intent.getBooleanExtra("inVehicle", false);
                        mLogService.logFile(String.format("Activity Event Change, inVehicle %b", vehicle), true);

                        if (mCurrentDrive != null && mCurrentDrive.getUserId() != null) {
                            setLastKnownLocationSampleId(EXIT_VEHICLE, vehicle ? -1 : mLatestRowId);
                        }
                        handleBTChanges();
                        broadcastBTStatusUpdates();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Body of the worker thread; it owns the location client and request, and its run method
     * builds the background handler before releasing obdThreadStartup.
     */
    private class WorkerLooper implements Runnable {

        private BluetoothAdapter mBluetoothAdapter;
        private LocationManager mLocationManager;
        private FusedLocationProviderClient mLocationClient;
        private LocationRequest mLocationRequest;
        /**
         * Each fix is copied into the shared fields and seeds the start position if none is set.
         * In significant-change mode a fix re-enables external login attempts and re-evaluates
         * location tracking and Bluetooth.
         */
        private final LocationCallback mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult.getLastLocation() != null) {
                    mLastLocation = new Location(locationResult.getLastLocation());
                    mLastSampleLocation = mLastLocation;
                    if (mLastStartLocation == null) {
                        mLastStartLocation = mLastLocation;
                    }
                    checkStartLocation();
                    if (mLocationServiceMode == 1) {
                        mLogService.logFile("Significant location update triggered", true);
                        mExternalTryLogin = true;
                        updateLocationService();
                        handleBTChanges();
                    }
                } else {
                    mLastLocation = null;
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability la) {
                Log.d(TAG, la.toString());
            }
        };

        private final LocationListener mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLastLocation = new Location(location);
                mLastSampleLocation = mLastLocation;
                if (mLastStartLocation == null) {
                    mLastStartLocation = mLastLocation;
                }
                checkStartLocation();
                if (mLocationServiceMode == 1) {
                    mLogService.logFile("Significant location update triggered", true);
                    mExternalTryLogin = true;
                    updateLocationService();
                    handleBTChanges();
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
        };

        /**
         * An invalid peripheral drive becomes valid once activity recognition reports in-vehicle
         * or the distance passes 200 m.
         */
        private void checkGpsStart() {
            if (mDeviceMode == DeviceMode.BTDeviceNonObd) {

                if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
                    if (mActivityRecognitionManager.isInVehicle() || mTravelDistance > MIN_TRAVEL_DISTANCE) {
                        // something is actually travelling
                        updateDrive(mCurrentDrive, true, null, null);

                        updateLocationService();
                        broadcastBTStatusUpdates();
                    }

                }
            }


        }

        /**
         * With no drive open, alerts when Bluetooth is off, or when it is on and a drive already
         * stopped today.
         */
        private void checkStartedDrive() {
            if (mCurrentDrive == null && mBluetoothAdapter != null) {
                boolean btEnabled = mBluetoothAdapter.isEnabled();
                boolean todayDriveStopped = false;
                if (mLastDriveStopTime != null) {
                    Date now = new Date();
                    todayDriveStopped = isSameDay(mLastDriveStopTime, now);
                }
                if (btEnabled && todayDriveStopped || (!btEnabled)) {
                    alertDriveNotStarted();
                }
            }
        }

        private void checkStartLocation() {
            checkGpsStart();
            checkStartedDrive();

        }

        /**
         * Significant mode asks for updates after 500 m with no interval; full mode asks every
         * second with no displacement. The mode is recorded before the request starts; GPS
         * availability is only logged.
         */
        private void doUpdateLocationService(boolean significantOnly) {
            boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean driveActive = mCurrentDrive != null;
            int gpsInterval = 0;
            int gpsDistance = 0;

            if (significantOnly) {
                gpsDistance = 500;
            } else {
                gpsInterval = GPS_UPDATE_INTERVAL1_MS;
            }
            mLogService.logFile(
                    String.format("doUpdateLocationService, driveActive %b, gpsEnabled %b, significantOnly %b, gpsInterval %d, gpsDistance %d",
                    driveActive, gpsEnabled, significantOnly, gpsInterval, gpsDistance), true
            );

            mLocationRequest.setInterval(gpsInterval);
            mLocationRequest.setSmallestDisplacement(gpsDistance);

            mLocationServiceMode = significantOnly ? 1 : 2;

            mStartLocation.run();
        }

        /**
         * Requests updates delivered on the calling thread's looper; on failure it retries on the
         * worker every 10 seconds while the mode is not 0.
         */
        private Runnable mStartLocation = new Runnable() {
            @Override
            public void run() {
                Task<Void> locTask = mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                locTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "It was a success");
                        mLogService.logFile("Location updates started!", true);
                    }
                });
                locTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mLogService.logFile("Location updates failed to start!", true);

                        if (mLocationServiceMode != 0) {
                            mBgMsgHandler.postDelayed(mStartLocation, 10000);
                        }
                    }
                });
            }
        };

        /**
         * Mode 0 also stops the retry loop in mStartLocation.
         */
        private void stopLocationService() {
            try {
                mLogService.logFile("stopLocationService", true);

                mLocationClient.removeLocationUpdates(mLocationCallback);
                mLocationServiceMode = 0;

            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
        /**
         * Full-rate GPS for a logged-in user during a drive or while an external app waits;
         * otherwise significant changes for external apps, and stopped for the rest. Each branch
         * acts only when the mode actually changes.
         */
        private void oldUpdateLocationService() {
            boolean externalReady = false;

            externalReady = mApp.isExternalApp() && mExternalTryLogin && mExternalDrive == false;

            checkActivityAndMotion();

            if (mApp.getUserId() != 0 && (mCurrentDrive != null || externalReady)) {
                if (mLocationServiceMode != 2) {
                    mLogService.logFile("GPS accuracy changed to Best", true);
                    doUpdateLocationService(false);

                    if (externalReady) {
                        // MSG_STOP_EXTERNAL_LOCATION fires after 15 minutes of full-rate GPS started for an
                        // external login.
                        mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_EXTERNAL_LOCATION, STOP_EXTERNAL_LOCATION_MS);
                    }
                } else {
                    // already running
                }
            } else {
                if (mApp.isExternalApp()) {
                    if (mLocationServiceMode != 1) {
                        mLogService.logFile("GPS now only using significant changes again", true);
                        doUpdateLocationService(true);
                    } else {
                        // already running
                    }
                } else {
                    if (mLocationServiceMode !=  0) {
                        mLogService.logFile("GPS now stopped", true);
                        stopLocationService();
                    } else {
                        // already stopped
                    }
                }
            }

        }


        private void newUpdateLocationService() {
            if (!mPermissionsDone) {
                return;
            }
            oldUpdateLocationService();
        }

        /**
         * In the new permission mode, location stays off until permissions are done.
         */
        private void updateLocationService() {
            if (mApp.getNewPermissionMode()) {
                newUpdateLocationService();
            } else {
                oldUpdateLocationService();
            }
        }

        /**
         * The first run of each periodic task comes after one second; each task then re-arms
         * itself.
         */
        public void startObdTimers() {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_UPLOAD, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, 1000);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
            }
        }

        public void stopObdTimers() {
            mBgMsgHandler.removeMessages(MSG_CHECK_UPLOAD);
            mBgMsgHandler.removeMessages(MSG_DOWNLOAD_FILES);
            mBgMsgHandler.removeMessages(MSG_PURGE_FILES);
            mBgMsgHandler.removeMessages(MSG_STORE_SAMPLE);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
                // MSG_STOP_EXTERNAL_LOCATION is only ever queued for external apps, so it is cleared
                // together with MSG_LAST_PARTIAL.
                mBgMsgHandler.removeMessages(MSG_STOP_EXTERNAL_LOCATION);
            }
        }

        /**
         * True when the app was updated after its first install.
         */
        public boolean isInstallFromUpdate() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime !=
                        getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Looper.prepare must come before the handler so that the handler binds to this thread.
         * The drive is reopened before the waiting starter is released, and location updates stop
         * after the loop quits.
         */
        @Override
        public void run() {


            Looper.prepare();
            mBgMsgHandler = new BackgroundMsgHandler();

            // After an update that already holds the location permissions, the new permission mode
            // is completed without asking the user again.
            if (isInstallFromUpdate() && mApp.getNewPermissionMode() && !mPermissionsDone) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // no point asking for background if we don't have fine
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                            ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==  PackageManager.PERMISSION_GRANTED) {
                        askedForPermission(-1);
                    }

                }
            }

            startNetworks();

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocationClient = LocationServices.getFusedLocationProviderClient(mContext);


            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(GPS_UPDATE_INTERVAL1_MS);
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // check to open a drive
            endOrOpenCurrentDrive();

            // unblock the other thread
            synchronized (mWorkerLoopSync) {
                mWorkerLoopRunning = true;
                mWorkerLoopSync.notifyAll();
            }

            Looper.loop();

            stopLocationService();

        }
    }

    /**
     * Test location source that, every second, moves the latitude and the longitude by stepSize in
     * turn, starting from fixed coordinates.
     */
    public class FakeLocationProvider {

        private static final String TAG = "FakeLocationProvider";
        public static final String FAKE_PROVIDER_NAME = "FakeLocationProvider";
        private LocationManager lm;
        private int frequency = 1000;
        private Handler handler;
        private Runnable timerTask;
        private LocationListener ll;
        private double stepSize = 0.00002;
        private double currentLat = 53.345205;
        private double currentLong = 83.687697;

        private boolean nextStepUp = true;

        /**
         * addTestProvider throws IllegalArgumentException when the provider already exists, which
         * is only logged; Android allows test providers only for the app chosen as mock location
         * app.
         */
        public FakeLocationProvider(LocationManager manager) {

            this.lm = manager;

            try {
                lm.addTestProvider(FAKE_PROVIDER_NAME, false, false,
                        false, false, true, true, true, 1, 1);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "fake provider is already added");
            }
            lm.setTestProviderEnabled(FAKE_PROVIDER_NAME, true);
            lm.setTestProviderStatus(FAKE_PROVIDER_NAME,
                    LocationProvider.AVAILABLE, null, System.currentTimeMillis());

            handler = new Handler();
            timerTask = new Runnable() {
                @Override
                public void run() {
                    nextLocation();
                }
            };

            nextLocation();
        }

        /**
         * Publishes the next position and schedules itself again on the handler created in the
         * constructor, until stop removes the callback.
         */
        public void nextLocation() {
            Location location = new Location(FAKE_PROVIDER_NAME);
            if (nextStepUp) {
                currentLat += stepSize;
            } else {
                currentLong += stepSize;
            }
            location.setLatitude(currentLat);
            location.setLongitude(currentLong);

            location.setTime(java.lang.System.currentTimeMillis());
            location.setAltitude(0);
            location.setAccuracy(1);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }

            nextStepUp = !nextStepUp;

            lm.setTestProviderLocation(FAKE_PROVIDER_NAME, location);
            handler.postDelayed(timerTask, frequency);
        }

        public void stop() {
            handler.removeCallbacks(timerTask);
            lm.removeTestProvider(FAKE_PROVIDER_NAME);
        }
    }
}
