package org.brineto.enerfy;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.ProtocolManager;

public class OBDService extends Service {
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    private OBDLogService mLogService;
    private String mObdExecFileName;
    private ArrayList<ProtocolManager> mProtocolMgrs;
    private MyBTDevices mBTDevices;
    private EnerfyApp mApp;
    private volatile DriveItem mCurrentDrive;
    private int mUsedDeviceId;
    private int mTryCount;

    private boolean mObdManualStopped;
    private WorkerLooper mWorker;
    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;

    private double mConnectionLostTime; // Time of lose connection, 0 if still connected
    private boolean mDeviceListLoaded;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private short mLastNetStep;
    private short mLastMaxNetStep;
    private DeviceItem mLastEventDevice;
    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        /**
         * Any value other than 1 to 3, including 0 and negatives, maps to Obd.
         */
        public static DeviceMode fromInteger(int d) {
            switch(d) {
                case 1: return NonObd;
                case 2: return Electric;
                case 3: return BTDeviceNonObd;
            }
            return Obd;
        }
    }
    private DeviceMode mDeviceMode;
    private boolean mIsObdCompleted;

    private boolean mIsGpsCompleted;
    private double mTravelDistance;
    // Ring buffer of recent GPS distances
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;

    private boolean mApp2CarManagerStopped;
    private ActivityRecognitionManager mActReMa;

    private int mBreakWithinSeconds;
    private double mLastBreakTime;
    private BreakRuleType mLastBreakRule;

    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted,
    }

    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        /**
         * Unknown numbers map to Default.
         */
        public static StartObdMode fromInteger(int startTypeNum) {
            switch(startTypeNum) {
                case 1: return Force;
                case 2: return Pairing;
                case 3: return Restart;
                case 4: return Startup;
                default: return Default;
            }
        }
    }

    public enum UploadStatus {
        Start,
        Stop,
        Progress;

        /**
         * Out-of-range ordinals map to Start.
         */
        public static UploadStatus valueOf(int i) {
            UploadStatus[] l = UploadStatus.values();
            if (i >= 0 && i < l.length)
                return l[i];
            return Start;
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

        // Looks up by ordinal position, not by numVal
        public static BreakRuleType valueOf(int i) {
            // valueOf(6) gives Startup, while valueOf(100) is out of range and gives NoBreak.
            BreakRuleType[] l = BreakRuleType.values();
            if (i >= 0 && i < l.length)
                return l[i];
            return NoBreak;
        }

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    public class OBDParamValue {
        int cumCount;
        int cumValue;
        boolean resetNextTime;
    }

    private void notifyObdStep() {
        double nowTime = SystemClock.elapsedRealtime() / 1000;
        if (mLastEventDevice != null) {
            mLastEventDevice.getComputerId();
        }
        boolean wasObdCompleted = mIsObdCompleted;
        // In NonObd mode mIsObdCompleted keeps its previous value. Electric needs only the net
        // steps. Obd needs both step pairs with non-zero maxima.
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
        // Side effects run only on a change of state, not on every step. On completion the
        // lost-connection time is cleared. On loss it is stamped in whole seconds, because the
        // long division truncates.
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
        // In Obd mode a step counts as completed when OBD is done or no break is pending. Other
        // modes rely only on the break rule.
        boolean completed = (mDeviceMode == DeviceMode.Obd && (mIsObdCompleted || mLastBreakRule == BreakRuleType.NoBreak))
                || (mDeviceMode != DeviceMode.Obd && mLastBreakRule == BreakRuleType.NoBreak);
        String logMessage = String.format("ObdStep step=%d, completed=%b", mLastPclStep, completed);
        mLogService.logFile(logMessage, false);
        broadcastStep(mDeviceListLoaded, mLastEventDevice, mTryCount, mLastNetStep, mLastMaxNetStep,
                mLastPclStep, mLastMaxPclStep, completed);
    }

    /**
     * Every line, including the last, ends with a single newline, whatever the original line
     * endings were. The stream is closed here as well as by callers.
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
     * Returns null when the stream cannot be read or the text is not a JSON object.
     */
    private OBDExecution loadObdExecFromStream(InputStream is) {
        String json = null;
        try {
            json = convertStreamToString(is);
        } catch (IOException e) {}
        if (json == null)
            return null;
        Log.d("OBDService", String.format("OBD json: %s", json));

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
        // If several entries share the id, the last one is moved to the front.
        for (DeviceItem item : execution.getComputers()) {
            if (item.getComputerId() == mUsedDeviceId)
                usedDevice = item;
        }
        if (usedDevice != null) {
            // Builds a new list rather than reordering the one getComputers returned.
            ArrayList<DeviceItem> computers = new ArrayList<>();
            computers.addAll(execution.getComputers());
            computers.remove(usedDevice);
            computers.add(0, usedDevice);
            execution.setComputers(computers);
        }
        return execution;
    }

    /**
     * A missing or unreadable file gives null, which makes loadObdExecution fall back to the
     * bundled resource.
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

    public void loggedOut() {
        mBTDevices.changeDisabled(true);
        // Ending the drive is posted to the background handler so it runs after work already
        // queued there.
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                endCurrentDrive(true, "loggedOut");
            }
        });
    }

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
     * Unlike loadObdExecution, malformed JSON here throws JSONException instead of returning null.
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
     * Negative distances are stored as 0 and values are rounded to int, so 12.6 becomes 13. Start
     * equal to end means empty, so the array needs more than 300 slots for the 300-entry cap to be
     * reached.
     */
    private void updateGpsDistances(double distance) {
        double value = 0.0;
        if (distance > 0.0)
            value = 1.0 * distance;
        int length = mGpsDistances.length;
        // When the indices have wrapped, count spans the end of the array. For example, length
        // 301, start 250 and end 10 give 61.
        int count = mGpsDistanceStartIx > mGpsDistanceEndIx
                ? length - mGpsDistanceStartIx + mGpsDistanceEndIx
                : mGpsDistanceEndIx - mGpsDistanceStartIx;
        // When full, both indices advance so the count stays at 300 and the oldest value is
        // replaced.
        if (count >= 300) {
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
        // Schedules message 11 ten seconds out while in external mode. Otherwise any pending one
        // is cancelled.
        if (mApp.isExternalApp()) {
            mBgMsgHandler.sendEmptyMessageDelayed(11, 10000L);
        } else {
            mBgMsgHandler.removeMessages(11);
        }
    }

    public void updateLocationService() {
        mWorker.updateLocationService();
    }

    private void startManagersAll() {
        mLogService.logFile("startManagersAll", true);
        mApp2CarManagerStopped = false;
        handleBTChanges();
        // Managers are started only if no drive exists at the moment of the call, not when the
        // posted task runs.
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

    private void stopManagersExcept(final ProtocolManager pmgr) {
        mLogService.logFile("stopManagersExcept", true);
        // Only this variant sets the flag to true, and it is set before handleBTChanges runs.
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

    public JSONObject getBTStatusUpdate() {
        JSONObject status = new JSONObject();
        // Progress is a percentage of 200, capped at 100. For example, 150.0 gives 75 and 300.0
        // gives 100.
        long progress = Math.round(mTravelDistance / 200.0 * 100.0);
        long progressValidDrive = progress <= 100L ? progress : 100L;
        try {
            status.put("inVehicle", mActReMa.isInVehicle());
            status.put("currentActivity", mActReMa.getCurrentActivityGeneralized());
            status.put("connectedDevice", mBTDevices.deviceConnected());
            status.put("validDrive", mCurrentDrive != null && mCurrentDrive.getUserId() != null);
            status.put("progressValidDrive", progressValidDrive);
        } catch (JSONException e) {
            Log.d("OBDService", "getBTStatusUpdate", e);
        }
        return status;
    }

    private void broadcastBTStatusUpdates() {
        JSONObject connectedDevice = mBTDevices.deviceConnected();
        Intent intent = new Intent("eu.brineto.intent.BT_STATUS_UPDATE");
        long progress = Math.round(mTravelDistance / 200.0 * 100.0);
        if (progress > 100L)
            progress = 100L;
        intent.putExtra("inVehicle", mActReMa.isInVehicle());
        intent.putExtra("currentActivity", mActReMa.getCurrentActivityGeneralized());
        // The extra is left out when no device is connected.
        if (connectedDevice != null)
            intent.putExtra("connectedDevice", connectedDevice.toString());
        intent.putExtra("validDrive", mCurrentDrive != null && mCurrentDrive.getUserId() != null);
        intent.putExtra("progressValidDrive", progress);
        // Restricts delivery to that one package.
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        getApplication().sendBroadcast(intent);
    }

    private class ForegroundMsgHandler extends Handler {

        private volatile boolean mPendingUpload = false;

        public ForegroundMsgHandler() {
        }

        private void doBroadcastBreak() {
            // With no break recorded the method returns before rescheduling, which ends the
            // once-a-second loop.
            if (mLastBreakTime == 0.0)
                return;
            new Date();
            // Whole seconds since the last break, on the same clock as mLastBreakTime.
            int elapsed = (int) (SystemClock.elapsedRealtime() / 1000 - mLastBreakTime);
            if (elapsed <= mBreakWithinSeconds / 1000) {
                int remaining = mBreakWithinSeconds - elapsed;
                broadcastBreak(mLastBreakRule, remaining);
            }
            // Repeat every second
            mFgMsgHandler.removeMessages(10);
            mFgMsgHandler.sendEmptyMessageDelayed(10, 1000L);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 10 drives the break countdown and message 14 the startup countdown.
            if (msg.what == 10) {
                doBroadcastBreak();
            }
            if (msg.what == 14) {
                updateStartupCountdown();
            }
        }
    }

}
