package org.brineto.enerfy;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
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
import java.util.Date;
import org.json.JSONException;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.OBDLogService;

public class OBDService extends Service {

    private ActivityRecognitionManager mActReMa;
    private EnerfyApp mApp;
    private BackgroundMsgHandler mBgMsgHandler;
    private Context mContext;
    private volatile DriveItem mCurrentDrive;
    private DeviceMode mDeviceMode;
    private int mLocationServiceMode;
    private boolean mPermissionsDone;
    private StateLogService mStateLogService;
    private Object mWorkerLoopSync;

    private OBDLogService mLogService;

    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;
        /**
         * Unknown values fall back to Obd rather than failing.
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
            return Obd;
        }
    }

    private boolean mExternalDrive = false;
    private boolean mExternalTryLogin = false;
    private Date mLastDriveStopTime;
    private Location mLastLocation;
    private Location mLastSampleLocation;
    private Location mLastStartLocation;
    private long mLatestRowId;
    private double mTravelDistance;


    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;
        /**
         * Unknown values fall back to Default rather than failing.
         */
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

    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    }
    private ObdServiceMode mServiceMode;

    public class LocalBinder extends Binder {
        public OBDService getService(){
            return OBDService.this;
        }
    }

    private class InfoReceiver extends BroadcastReceiver {

        public InfoReceiver() {
        }

        private void handleObdControl(Intent intent) throws JSONException {
            // The extra defaults to false, so an intent without it moves the service to the
            // background.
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
            Log.d("OBDService", "InfoReceiver onReceive: " + intent.getAction());
            try {
                if (intent.getAction().equals("eu.brineto.intent.OBD_CONTROL")) {
                    handleObdControl(intent);
                } else if (action.equals("eu.brineto.intent.BT_HANDLE_DRIVE") || action.equals("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE")) {
                    handleBTChanges();
                } else if (action.equals("eu.brineto.intent.ACTIVITY_EVENT_CHANGE_X")) {
                    if (intent.getBooleanExtra("inVehicleChange", false)) {
                        boolean vehicle = intent.getBooleanExtra("inVehicle", false);
                        mLogService.logFile(String.format("Activity Event Change, inVehicle %b", vehicle), true);

                        if (mCurrentDrive != null && mCurrentDrive.getUserId() != null) {
                            // Entering a vehicle stores -1. Leaving stores the latest row id as
                            // the exit sample. This is only done for a drive that has a user id.
                            setLastKnownLocationSampleId("exitVehicle", vehicle ? -1 : mLatestRowId);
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



    private class WorkerLooper implements Runnable {

        private BluetoothAdapter mBluetoothAdapter;
        private LocationManager mLocation;
        private FusedLocationProviderClient mLocationClient;
        private LocationRequest mLocationRequest;
        private final LocationCallback mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // The fix is copied, and the sample location shares that same copy. A result
                // without a location clears mLastLocation.
                if (locationResult.getLastLocation() != null) {
                    mLastLocation = new Location(locationResult.getLastLocation());
                    mLastSampleLocation = mLastLocation;
                    if (mLastStartLocation == null) {
                        mLastStartLocation = mLastLocation;
                    }
                    checkStartLocation();
                    // In significant-only mode any update means the device moved noticeably, so it
                    // counts as a login attempt and the location mode is re-evaluated.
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
                Log.d("OBDService", la.toString());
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
         * Only for BT devices without OBD: a drive with no user id is taken as real once activity
         * recognition reports being in a vehicle or the travelled distance exceeds 200.
         */
        private void checkGpsStart() {
            if (mDeviceMode == DeviceMode.BTDeviceNonObd) {

                if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
                    if (mActReMa.isInVehicle() || mTravelDistance > 200) {
                        // something is actually travelling
                        updateDrive(mCurrentDrive, true, null, null);

                        updateLocationService();
                        broadcastBTStatusUpdates();
                    }

                }
            }


        }

        private void checkStartedDrive() {
            if (mCurrentDrive == null && mBluetoothAdapter != null) {
                boolean btEnabled = mBluetoothAdapter.isEnabled();
                boolean todayDriveStopped = false;
                if (mLastDriveStopTime != null) {
                    Date now = new Date();
                    todayDriveStopped = isSameDay(mLastDriveStopTime, now);
                }
                // && binds tighter than ||. An alert is raised when Bluetooth is off, or when it
                // is on but a drive already stopped today. Nothing happens while a drive is open
                // or without an adapter.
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
         * Significant-only mode asks for no fixed interval but at least 500 m of movement. Full
         * mode asks for one update every 1000 ms with no minimum movement. The mode becomes 1 or 2
         * to match.
         */
        private void doUpdateLocationService(boolean significantOnly) {
            boolean gpsEnabled = mLocation.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean driveActive = mCurrentDrive != null;
            int gpsInterval = 0;
            int gpsDistance = 0;

            if (significantOnly) {
                gpsDistance = 500;
            } else {
                gpsInterval = 1000;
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

        private Runnable mStartLocation = new Runnable() {
            @Override
            public void run() {
                // Callbacks are delivered on the looper of the thread that runs this, normally the
                // worker thread.
                Task<Void> locTask = mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

                locTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("OBDService", "It was a success");
                        mLogService.logFile("Location updates started!", true);
                    }
                });
                locTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mLogService.logFile("Location updates failed to start!", true);

                        // Retries every 10 seconds until it succeeds. stopLocationService sets the
                        // mode to 0, which ends the retry chain.
                        if (mLocationServiceMode != 0) {
                            mBgMsgHandler.postDelayed(mStartLocation, 10000);
                        }
                    }
                });
            }
        };

        private void stopLocationService() {
            try {
                mLogService.logFile("stopLocationService", true);

                mLocationClient.removeLocationUpdates(mLocationCallback);
                // Mode 0 marks updates as stopped; updateLocationService and the start retry both
                // check it.
                mLocationServiceMode = 0;

            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
        private void oldUpdateLocationService() {
            boolean externalReady = false;

            Date now = new Date();

            if (mApp.isExternalApp()) {
                if (mExternalTryLogin) {
                }
                if (mExternalDrive == false) {

                }
            }
            // Full-rate GPS may be needed for an external app with no drive running, but only
            // while it is trying to log in.
            externalReady = mApp.isExternalApp() && mExternalTryLogin && mExternalDrive == false;

            if (mDeviceMode == DeviceMode.NonObd && (mServiceMode != ObdServiceMode.ObdStarted) ) {

            }

            checkActivityAndMotion();

            // Decision table: a signed-in user with a drive or a pending external login gets
            // full-rate updates. Otherwise external apps fall back to significant changes and
            // other apps stop GPS. Each branch does nothing if the mode already matches.
            if (mApp.getUserId() != 0 && (mCurrentDrive != null || externalReady)) {
                if (mLocationServiceMode != 2) {
                    mLogService.logFile("GPS accuracy changed to Best", true);
                    doUpdateLocationService(false);

                    if (externalReady) {
                        // Message 13 fires after 900000 ms, i.e. 15 minutes, of full-rate GPS
                        // started for an external login.
                        mBgMsgHandler.sendEmptyMessageDelayed(13, 900000);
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
            // Under the new permission flow nothing is started until permissions are done. A later
            // call must be made once they are.
            if (!mPermissionsDone) {
                return;
            }
            oldUpdateLocationService();
        }

        private void updateLocationService() {
            if (mApp.getNewPermissionMode()) {
                newUpdateLocationService();
            } else {
                oldUpdateLocationService();
            }
        }

        public void startObdTimers() {
            mBgMsgHandler.sendEmptyMessageDelayed(2, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(3, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(4, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(5, 1000);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.sendEmptyMessageDelayed(11, 10000);
            }
        }

        public void stopObdTimers() {
            mBgMsgHandler.removeMessages(2);
            mBgMsgHandler.removeMessages(3);
            mBgMsgHandler.removeMessages(4);
            mBgMsgHandler.removeMessages(5);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.removeMessages(11);
                // Message 13 is only ever queued for external apps, so it is cleared together with
                // message 11.
                mBgMsgHandler.removeMessages(13);
            }
        }

        /**
         * True when the last update time differs from the first install time, i.e. the app was
         * updated rather than freshly installed. False if the package lookup fails.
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

        @Override
        public void run() {


            // The handler below binds to this thread's looper, so the looper must be prepared
            // first or creating the handler fails.
            Looper.prepare();
            mBgMsgHandler = new BackgroundMsgHandler();

            // Before Android Q background location was not a separate permission, so fine location
            // alone is enough there. Permissions already held after an app update are recorded as
            // asked, without prompting.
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
            mLocation = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocationClient = LocationServices.getFusedLocationProviderClient(mContext);


            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // check to open a drive
            endOrOpenCurrentDrive();

            // unblock the other thread
            synchronized (mWorkerLoopSync) {
                mWorkerLoopSync.notifyAll();
            }

            // Blocks here, handling background messages and location callbacks, until the looper
            // quits; only then are location updates removed.
            Looper.loop();

            stopLocationService();

        }
    }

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

        public FakeLocationProvider(LocationManager manager) {

            this.lm = manager;

            try {
                // Adding a provider that already exists throws IllegalArgumentException. The
                // existing one is reused and still enabled below.
                lm.addTestProvider(FAKE_PROVIDER_NAME, false, false,
                        false, false, true, true, true, 1, 1);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "fake provider is already added");
            }
            lm.setTestProviderEnabled(FAKE_PROVIDER_NAME, true);
            lm.setTestProviderStatus(FAKE_PROVIDER_NAME,
                    LocationProvider.AVAILABLE, null, System.currentTimeMillis());

            // Runs on the looper of the thread that constructs this object, which must have one.
            handler = new Handler();
            timerTask = new Runnable() {
                @Override
                public void run() {
                    nextLocation();
                }
            };

            // Starts a self-rescheduling chain: each call posts the next one after frequency ms
            // until stop is called.
            nextLocation();
        }

        public void nextLocation() {
            Location location = new Location(FAKE_PROVIDER_NAME);
            // Latitude and longitude step in turn. After two ticks, about 2 seconds, each has
            // moved by 0.00002 degrees, giving a diagonal staircase.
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

            if (Build.VERSION.SDK_INT > 17) {
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }

            nextStepUp = !nextStepUp;

            lm.setTestProviderLocation(FAKE_PROVIDER_NAME, location);
            handler.postDelayed(timerTask, frequency);
        }

        /**
         * Stopping the timer first keeps a pending tick from setting a location on a removed
         * provider.
         */
        public void stop() {
            handler.removeCallbacks(timerTask);
            lm.removeTestProvider(FAKE_PROVIDER_NAME);
        }
    }


}
