package org.brineto.enerfy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.obd.WebServiceException;

public class OBDService extends Service {
    private EnerfyApp mApp;
    private OBDLogService mLogService;

    private WorkerLooper mWorker;

	private Context mContext;
	public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    
	private boolean mIsObdStarted = false;
	private DeviceItem mFixedDevice;
	private boolean mDeviceUploaded;
	
	private NotificationManager mNoteMgr;
	private boolean mAlarmBreakTimeEnabled;
	private boolean mAlarmMaxSpeedEnabled;
	private boolean mDriveAudioActive;
	private Date mAlarmDriveNotStartedTime;
	private int mNumFinishedDrives;
	private int mBreakWithinSeconds;
	private int mDriveDataInterval;
	private MediaPlayer mMediaPlayer;
	
    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;

    private DeviceMode mDeviceMode;
    
    private double mLastBreakTime = 0;
    private BreakRuleType mLastBreakRule;
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighDivisionAlerted;
    private boolean mAlarmHighUsageAlerted;
    private double mStartupStartTime;
    private VehicleDbAdapter mVehicleDb;

    private OBDExecution mObdExec;
    
	private PidHead mActiveHead;
	private OBDExecution mActiveExec;

	private OBDParamValue[] mValuePids;
	private volatile DriveItem mCurrentDrive;
	private SampleItem mLastOkSample;
	private SampleItem mLastRpmRuleSample;
	private SampleItem mLastSpeedRuleSample;
	private SampleItem mFirstZeroRuleSample;
	private SampleItem mLastSample;
	
    public enum BreakRuleType {
    	NoBreak (0),
    	LostConnection (1),
    	IdleExceeded (2),
    	ZeroExceeded (3),
    	SameRpmExceeded (4),
    	SameSpot (5),
        Startup(100);

        private int numVal;

        /**
         * Maps by declaration position, not by numVal, so 6 yields Startup even though its numVal
         * is 100. Negative or too-large values give NoBreak.
         */
        public static BreakRuleType valueOf(int value) {
            if (value < 0 || value >= BreakRuleType.values().length)
                return NoBreak;
            return BreakRuleType.values()[value];
        }

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }
        public int getNumVal() {
            return numVal;
        }
    }
    
    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        public static StartObdMode fromInteger(int x) {
            switch (x) {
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
            // Unknown values fall back to Default.
            return Default;
        }
    }
    
    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        public static DeviceMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
            }
            // Unknown values fall back to Obd.
            return Obd;
        }
    }

    /**
     * Did the break status change since last?
     */
    private void maybeEndCurrentDrive() {
        java.util.Date curTime = new java.util.Date();
        // Integer division truncates to whole seconds before widening. All timers compared below
        // are in seconds of elapsed realtime, which keeps counting through deep sleep.
        double curTimeDbl = SystemClock.elapsedRealtime() / 1000;

        BreakRuleType between = BreakRuleType.NoBreak;
        double breakTime;
    	int seconds;
    	java.util.Calendar init = Calendar.getInstance();
        // mCurrentDrive must be non-null here. A drive with no user id means nobody is logged in,
        // and it is handled by the stop-after-timeout branch further down.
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
		    	// Zero means "not in a break". The first break sets the reference time, and later
		    	// calls measure the break length from it.
		    	if (mLastBreakTime == 0) {
		    		mLastBreakTime = breakTime;
		    	}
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
		    	// Turns elapsed time into time remaining. For example, with a 300 s limit and 120
		    	// s elapsed, 180 is broadcast.
		    	seconds = breakSeconds-seconds; // We want the seconds left before the next break.
	        } 
	        else {
	        	mLastBreakTime = 0;
	        	// If a significant time has passed, save the existing sample in its own drive.
	        	seconds = (int)(curTimeDbl-mCurrentDrive.getTimeSinceStartup());
	        	// The first chunk is cut after mDriveDataInterval seconds and every later one
	        	// after 3600 s. The new drive reuses the saved start time, so chunks keep pointing
	        	// at the same overall drive.
	        	if ( (mNumFinishedDrives == 0 && seconds > mDriveDataInterval) ||
	        		 (mNumFinishedDrives > 0 && seconds > 60*60)) {
	        		mLogService.logFile("Drive data chunk completed", true);
	        		java.util.Date savedStartTime = mCurrentDrive.getDriveStartTime();
	        		endCurrentDrive(false, "");
	        		mCurrentDrive = newDrive(mActiveHead, mActiveExec, true, savedStartTime, curTime);
	        	}
	        	seconds = 0;
	        }
	        // Logging is forced on when a break starts. When driving resumes, the log timer is
	        // restarted instead.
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
        	// Without a user, a started OBD gets 900 s and otherwise the configured break time is
        	// used, capped at 1200. For example, a configured 1800 becomes 1200.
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
        	// Without a user, nothing is broadcast and the break rule is not updated. This path
        	// only decides whether to stop.
        	return;
        }

        if (between != BreakRuleType.NoBreak) {
            String buff = String.format("Break rule %d with seconds left %d", between.ordinal(), seconds);
            mLogService.logFile(buff, true);
        }
        
        broadcastBreak(between, seconds);

        // Message 10 is re-armed every 1250 ms only while a break rule holds. Removing it first
        // keeps a single pending copy.
        mFgMsgHandler.removeMessages(10);
        if (between != BreakRuleType.NoBreak) {
            mFgMsgHandler.sendEmptyMessageDelayed(10, 1250);
        }

        // Remembered so the next call can tell whether the break state changed. Returning to
        // NoBreak also clears the break start.
        mLastBreakRule = between;
        if (between == BreakRuleType.NoBreak) {
            mLastBreakTime = 0;
        }
    }

    private void processNewSample(SampleItem sample, ProtocolManager protocol) {
        if (mCurrentDrive == null)
            return;
        
        PidHead head = protocol.getHead();

        // mValuePids is indexed in parallel with the head's PID list, so it must have at least as
        // many entries. A missing value resets the accumulator unless the PID keeps its previous
        // value, and an actual value always resets it.
        for (int i = 0; i < head.getPids().size(); ++i) {
            PidBody pid = (PidBody) head.getPids().get(i);
            Integer curValue = sample.getPidValue(i);
            if (curValue == null) {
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
	        // Any non-zero speed with no user counts as driving. It seeds both the RPM and speed
	        // rule references, and Rules 3 and 5 only update a reference once it is seeded.
	        if (speed != null && speed != 0) {
	        	alertDriving();
	            updateDrive(mCurrentDrive, true, mActiveHead, mActiveExec);
	        	// Save this as a "last seen" drive on/off rule sample
				mLastSpeedRuleSample = mLastRpmRuleSample = sample;
	        }
        }

        // Save last known samples
        if (sample.getRpm() != null && sample.getSpeed() != null) {
	        // Only the first of a run of zero RPM / zero speed samples is kept. Any motion clears
	        // it, so the next idle run starts fresh.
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
	            mFirstZeroRuleSample = null;
	        }
		
	        // Rule 3: keep the last sample where the RPM changed
			if (mLastRpmRuleSample != null && mLastRpmRuleSample.getRpm() != null &&
	        		mLastRpmRuleSample.getRpm().intValue() != sample.getRpm().intValue()) {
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


    private String writeDriveToDisk(DriveItem drive) throws IOException {
        File baseDir = new File(String.format("%s/%s/",
                mContext.getFilesDir().getAbsolutePath(), "drives"));
        if (!baseDir.exists())
            baseDir.mkdirs();

        // Files go to files/drives under app storage and are named by the drive start time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        String fileName = String.format("%s/%s.txt", baseDir.getAbsoluteFile(),
                dateFormat.format(drive.getStartTime()));

        // Written in the version 4 format, with mVehicleDb supplied to the writer.
        drive.writeToFileVer4(fileName, mVehicleDb);

        return fileName;
    }

    private void setFixedDevice(final int deviceId) {
    	final String authToken = mApp.getAuthToken();
    	// Without an auth token nothing is stored or uploaded, so the previous fixed device stays
    	// in place.
    	if (authToken == null) {
    		return;
    	}

        mFixedDevice = lookupDevice(deviceId);

        SharedPreferences.Editor prefEditor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        // The device id is persisted before the upload, so the choice survives even if the upload
        // fails.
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
        // The output goes only to logcat under the "OBDService" tag.
        builder.append(String.format("%s\r\n", localRes));

        if (mObdExec != null)
            builder.append(mObdExec.toString());

        Log.d("OBDService", builder.toString());
    }
    
	public void askedForPermission(int resultCode) {
		// Any result other than RESULT_OK leaves permissions and the service mode unchanged.
		if (resultCode == Activity.RESULT_OK) {
            setPermissionsDone(true);
            mWorker.newUpdateLocationService();
	    	updateServiceMode(StartObdMode.Force);
		}
	}
	
    /**
     * Compares year, month and day in the default time zone and ignores the time of day.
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

    private void alertDriving() {
    	try {
    		int audioResource = 0;
    		if (mApp.getAppId() == 100) {
    			String malk = mApp.getMalk();
    			// For app id 100 the sound plays only when getMalk() equals this fixed value.
    			// Every other app id always gets it.
    			if (malk != null && malk.equals("27044216-54e6-47b7-baef-0fa4b2344942")) {
	    			audioResource = R.raw.enerfy_connection;
    			}
    		}
    		else {
        		audioResource = R.raw.enerfy_connection;
    		}
    		if (audioResource != 0) {
	    		// Sound plays only when drive audio is active. Any failure while playing is
	    		// swallowed so it cannot affect sample processing.
	    		if (mDriveAudioActive) {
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
    private void alertBreakTime() {
    	if (!mAlarmBreakTimeEnabled) {
    		return;
    	}
    	// At most one break-time notification is shown until cancelAlertBreakTime clears the flag.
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
		
		// Notification ids are 2 for break time, 3 for max speed, 4 for high usage, 5 for high
		// division and 6 for drive not started. Each cancel method must use the same id.
		mNoteMgr.notify(2, noti);
		
		Intent mIntent = new Intent("eu.brineto.intent.OBD_alert_info");
		// Restricts the alert broadcast to this package.
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 1); // Type 1 is Break time.
		sendBroadcast(mIntent);
    }
    private void cancelAlertBreakTime() {
    	if (!mAlarmBreakTimeAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(2);
    	mAlarmBreakTimeAlerted = false;
    }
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
		
		mNoteMgr.notify(3, noti);
		
		Intent mIntent = new Intent("eu.brineto.intent.OBD_alert_info");
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 2); // Type 2 is Maximum speed.
		sendBroadcast(mIntent);
    }
    private void cancelAlertMaxSpeed() {
    	if (!mAlarmMaxSpeedAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(3);
    	mAlarmMaxSpeedAlerted = false;
    }
    private void alertHighDivision() {
    	if (!mAlarmHighDivisionAlerted) {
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
		
		mNoteMgr.notify(5, noti);
		
		Intent mIntent = new Intent("eu.brineto.intent.OBD_alert_info");
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 3); // Type 3 is High division.
		sendBroadcast(mIntent);
    }
    private void cancelHighDivision() {
    	if (!mAlarmHighDivisionAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(5);
    	mAlarmHighDivisionAlerted = false;
    }
    private void alertHighUsage(double used) {
    	if (!mAlarmHighUsageAlerted) {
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
        // Shown as a truncated whole number, so 12.9 shows "12". A zero or negative amount
        // replaces the placeholder with an empty string.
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
		
		mNoteMgr.notify(4, noti);
		
		Intent mIntent = new Intent("eu.brineto.intent.OBD_alert_info");
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 4); // Type 4 is Maximum usage.
		sendBroadcast(mIntent);
    }
    private void cancelHighUsage() {
    	if (!mAlarmHighUsageAlerted) {
    		return;
    	}
    	mNoteMgr.cancel(4);
    	mAlarmHighUsageAlerted = false;
    }
    private void alertDriveNotStarted() {
		// Check if done today:	
		if (mAlarmDriveNotStartedTime != null) {
			java.util.Date now = new java.util.Date();
			// Limits the alert to once per calendar day in the device's default time zone.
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
			// The date is saved only after the text is found, so a missing text lets the alert be
			// tried again the same day.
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
		
		mNoteMgr.notify(6, noti);
		
		Intent mIntent = new Intent("eu.brineto.intent.OBD_alert_info");
		mIntent.setPackage(PACKAGE_INTENT_RECEIVER);
		mIntent.putExtra("noteType", 5); // Type 5 is Drive not started.
		sendBroadcast(mIntent);
    }

    public void updateStartupCountdown() {
    	if (mLastBreakRule != BreakRuleType.NoBreak)
    		return;

    	// The startup window is 90 s. At 30 s elapsed, 60 is broadcast. Past 90 s the OBD
    	// restarts, and the countdown is still rescheduled.
    	int seconds = (int) ((SystemClock.elapsedRealtime() / 1000) - mStartupStartTime);
    	if (seconds > 90) {
    		// Startup took too long, restart
        	startObd(StartObdMode.Restart);
    	} else {
    		broadcastBreak(BreakRuleType.Startup, 90 - seconds);
    	}

    	mFgMsgHandler.removeMessages(14);
        mFgMsgHandler.sendEmptyMessageDelayed(14, 1000);
    }

    private void stopStartupCountdown() {
    	mFgMsgHandler.removeMessages(14);
    	mStartupStartTime = 0;
    }

    private void startStartupCountdown() {
    	mStartupStartTime = SystemClock.elapsedRealtime() / 1000;
    	mFgMsgHandler.removeMessages(14);
        mFgMsgHandler.sendEmptyMessageDelayed(14, 1000);

        // Called right away so the first broadcast shows the full 90 s without waiting a second.
        updateStartupCountdown();
    }

    private void startStopLogTimer() {
        mBgMsgHandler.removeMessages(12);
        // Message 12 fires once, 60 s after the last call. Each call pushes it back.
        mBgMsgHandler.sendEmptyMessageDelayed(12, 60000);
    }
}
