package org.brineto.enerfy;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.obd.WebServiceException;

public class OBDService extends Service {
	public enum DeviceMode {
		Obd,
		NonObd,
		Electric,
		BTDeviceNonObd;

		/**
		 * Unknown values fall back to Obd.
		 */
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
			}
			return Obd;
		}
	}
	public enum UploadStatus {
		Start,Stop,Progress;

		/**
		 * Maps by ordinal, so reordering the constants changes the meaning. Out-of-range values
		 * give Start.
		 */
		public static UploadStatus valueOf(int value) {
			UploadStatus as[] = UploadStatus.values();
			if (value >= 0 && value < as.length) {
				return as[value];
			}
			return UploadStatus.Start;
		}
	}


	private DeviceMode mDeviceMode;
	private NetworkBLE mNetworkBLE;
	private boolean mObdExecDownloaded, mObd2BinDownloaded;
	private String mObdExecFileName, mObd2BinFileName;
	private ActivityRecognitionManager mActReMa;
	private AccelerometerManager mAccMgr;
	private PidHead mActiveHead;
	private OBDParamValue[] mValuePids;
	private VehicleDbAdapter mVehicleDb;
	private int mAlarmMaxSpeedValue, mAlarmBreakTimeValue;
	private boolean mExternalDrive, mExternalTryLogin;
	private double mUploadInterval, mLastUploadTime;
	private double mResetDriverModeTime;
	private boolean mDriverMode;
	private int mNumFinishedDrives, mNumUploadedDrives;
	private long mLatestRowId;
	private boolean mIsObdStarted;
	private boolean mIsObdConnected;
	private volatile DriveItem mCurrentDrive;
	private SampleItem mLatestSample;
	private double mTravelDistance;
	private Location mLastSampleLocation;
	private double mLastBreakTime;
	private BreakRuleType mLastBreakRule;
	private int mBreakWithinSeconds;

	private OBDLogService mLogService;
	private WorkerLooper mWorker;
	private Context mContext;
	private EnerfyApp mApp;
	private BackgroundMsgHandler mBgMsgHandler;
	private ForegroundMsgHandler mFgMsgHandler;

	private class BackgroundMsgHandler extends Handler {
		private volatile boolean mPendingUpload;

		public BackgroundMsgHandler() {

		}

		/**
		 * The alarm field is a bit mask, and both bits may be set: alarm 3 raises both the
		 * division alert and the usage alert.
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
		 * Only the oldest finished drive, at index 0, is uploaded per call. mPendingUpload is set
		 * before the thread starts so later ticks cannot start a second upload.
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
							Log.d("OBDService", "Upload start");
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

							// elapsedRealtime()/1000 is integer division, so times are whole
							// seconds. After a success the retry interval resets to 1 s.
							double now = SystemClock.elapsedRealtime() / 1000;
							mLastUploadTime = now;
							mUploadInterval = 1;
							Log.d("OBDService", "Upload end");
							int filesRemaining = filesLeft - 1;
							// The latest partial is fetched only while a drive is running or more
							// drives remain.
							if (mCurrentDrive == null && mNumFinishedDrives == 0) {
								broadcastUploadDone(driveToUpload, null, 0, null, endTime, 0, mNumUploadedDrives);
							} else {
								Thread.sleep(2500);
								JSONObject item = driveService.getLastPartial(driveSerialNo);
								broadcastUploadDone(driveToUpload, null, 0, item, endTime, filesRemaining, mNumUploadedDrives);
								if (mIsObdStarted) {
									double enerfys = item.getDouble("enerfys");
									double enerfyTech = item.getDouble("enerfyTech");
									DriveItem row = mCurrentDrive;
								}
								partialUploaded(item);
							}

						} catch (Exception e) {
							Log.d("OBDService", "Upload end");
							mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
							broadcastUploadDone(driveToUpload, e.getMessage(), 0, new JSONObject(), endTime, filesLeft, mNumUploadedDrives);
							double now = SystemClock.elapsedRealtime() / 1000;
							mLastUploadTime = now;
							// Failures double the interval, capped at 80 s: 1, 2, 4 … 64, 80.
							mUploadInterval *= 2;
							if (mUploadInterval > 80) {
								mUploadInterval = 80;
							}
						} finally {
							// Cleared on success and on failure so the next tick can retry.
							mPendingUpload = false;
						}
					}
				}).start();
			}
		}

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
						// The flag is set only on success, so checkDownloadFiles retries every 60
						// s until a download succeeds.
						mObdExecDownloaded = true;
						broadcastDeviceUpdate();
						Log.d("OBDService", "Got and saved device items.");
					} catch (WebServiceException e) {
						Log.d("OBDService", e.toString());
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
						Log.d("OBDService", "Got and saved iOBD2.");
					} catch (WebServiceException e) {
						Log.d("OBDService", e.toString());
					}
				}
			}).start();
		}

		/**
		 * Keeps the ten most recently modified files and deletes the rest, whatever
		 * purgeOlderThanDays says. With 15 files the 5 oldest go; with 10 or fewer nothing is
		 * deleted.
		 */
		private void purgeFilesInDir(final String childDir, final int purgeOlderThanDays) {
			Date now = new Date();
			File dir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), childDir));
			File[] files = dir.listFiles();
			// listFiles returns null when the directory does not exist or cannot be read.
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
			purgeFilesInDir("drives", 7);
		}


		public void checkUploadFiles() {
			Date now = new Date();
			double tv = SystemClock.elapsedRealtime() / 1000;
			if (!mBgMsgHandler.hasMessages(2)) {
				mBgMsgHandler.sendEmptyMessageDelayed(2, 1000);
			}
			if (mApp.getAuthToken() == null) {
				return;
			}
			if (mLastUploadTime + mUploadInterval > tv) {
				return;
			}
			if (mPendingUpload) {
				return;
			}
			startAnyUpload();
		}

		private void checkDownloadFiles() {
			if (!mBgMsgHandler.hasMessages(3)) {
				mBgMsgHandler.sendEmptyMessageDelayed(3, 60 * 1000);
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
			if (!mBgMsgHandler.hasMessages(4)) {
				mBgMsgHandler.sendEmptyMessageDelayed(4, 120 * 1000);
			}
			purgeAgingFiles();
		}

		private void storeSample() {
			if (!mBgMsgHandler.hasMessages(5)) {
				mBgMsgHandler.sendEmptyMessageDelayed(5, 1000);
			}
			if (mCurrentDrive == null) {
				return;
			}
			// This may end the drive and clear mCurrentDrive, hence the second null check.
			maybeEndCurrentDrive();
			
			// load possibly adjusted current drive
			if (mCurrentDrive == null) {
				return;
			}
			Date now = new Date();
			Calendar nextBreakValidFrom = Calendar.getInstance();
			nextBreakValidFrom.setTime(mCurrentDrive.getDriveStartTime());
			nextBreakValidFrom.add(Calendar.SECOND, mAlarmBreakTimeValue);
			// Once the drive has lasted longer than mAlarmBreakTimeValue seconds, the break alert
			// is raised again on every tick.
			if (now.getTime() > nextBreakValidFrom.getTime().getTime()) {
				alertBreakTime();
			}

			// Each location fix is used by one sample only. Without a new fix the GPS fields stay
			// null.
			Location lastSampleLocation = mLastSampleLocation;
			mLastSampleLocation = null;

			// The buffer just filled is read after toggling, so new sensor writes go to the other
			// buffer.
			int currentBuffer = mAccMgr.getCurrentBuffer();
			mAccMgr.toggleBuffer();
			HashMap values = mAccMgr.sensorValues(currentBuffer);
			Double[] acc = (Double[]) values.get("acc");
			Double[] rot = (Double[]) values.get("rot");
			Double gpsSpeedKmh = null;
			Double accX = null;
			Double accY = null;
			Double accZ = null;
			Double rotX = null;
			Double rotY = null;
			Double rotZ = null;

			if (lastSampleLocation != null) {
				// Location speed is in m/s; 10 m/s gives 36 km/h.
				gpsSpeedKmh = lastSampleLocation.getSpeed() * 3.6;
			}

			// Axis values are set only when exactly three components exist, otherwise they stay
			// null.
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
			// Every PID slot is stored, even when no matching PidBody exists.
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
			if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd) {
				if (gpsSpeedMps != null) {
					updateGpsDistances(gpsSpeedMps);
					// With one sample per second, adding speed in m/s adds metres. At 20 m/s the
					// 200 m threshold is passed after 11 ticks. After that the drive is marked
					// valid once, while its user id is still null.
					if (mTravelDistance <= 200) {
						mTravelDistance += gpsSpeedMps;

						broadcastBTStatusUpdates();
					}
					else if (mCurrentDrive.getUserId() == null){
						mLogService.logFile("currentDrive is now valid (minimum travelDistance exceeded)", true);
						updateDrive(mCurrentDrive, true, null, null);
					}
				}
			}

			// Also validates a Bluetooth non-OBD drive on ticks with no GPS speed.
			if (mDeviceMode == DeviceMode.BTDeviceNonObd && mCurrentDrive != null && mCurrentDrive.getUserId() == null && mTravelDistance > 200) {
				updateDrive(mCurrentDrive, true, null, null);
			}

			prepareRealtimeValuesForReset();

			if (mLatestSample != null && mCurrentDrive != null && mCurrentDrive.getUserId() != null &&
					mLatestSample.getGpsSpeed() != null && sample.getGpsSpeed() != null) {
				// Records the row where GPS speed drops to zero, and resets it to -1 when the
				// vehicle moves again.
				if (mLatestSample.getGpsSpeed() > 0 && sample.getGpsSpeed() == 0) {
					setLastKnownLocationSampleId("speedStop", mLatestRowId);
				} else if (mLatestSample.getGpsSpeed() == 0 && sample.getGpsSpeed() > 0) {
					setLastKnownLocationSampleId("speedStop", -1);
				}
			}
			mLatestSample = sample;

			if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd || mDeviceMode == DeviceMode.Electric) {
				broadcastSample(drive, sample);
			}
		}

		private void doBroadcastBreak() {
			if (mLastBreakTime == 0) {
				return;
			}
			Date now = new Date();
			double nv = SystemClock.elapsedRealtime() / 1000;
			// A zero mLastBreakTime means no break is active. With mBreakWithinSeconds 300 and 120
			// s elapsed, 180 s is broadcast.
			int secondsLeft = (int)(nv - mLastBreakTime);
			if (secondsLeft <= mBreakWithinSeconds) {
				secondsLeft = mBreakWithinSeconds - secondsLeft;
				broadcastBreak(mLastBreakRule, secondsLeft);
			}

			// schedule fg refresh
			mFgMsgHandler.removeMessages(10);
			mFgMsgHandler.sendEmptyMessageDelayed(10, 1000);
		}

		private void startScan() {
			// Bluetooth LE scanning needs API level 18 or higher.
			if (Build.VERSION.SDK_INT < 18) {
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
			if (Build.VERSION.SDK_INT < 18) {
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

		private void checkLastPartial() {
			if (!mBgMsgHandler.hasMessages(11)) {
				// The last partial is polled every 10 s.
				mBgMsgHandler.sendEmptyMessageDelayed(11, 10 * 1000);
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
						Date now = new Date();
						double tv = SystemClock.elapsedRealtime() / 1000;
						if (!mDriverMode && mResetDriverModeTime != 0 && tv > mResetDriverModeTime) {
							setDriverMode(true, 0);
						}
						JSONObject item = driveService.getLastPartial2(mActReMa.getCurrentActivity(), mDriverMode);
						// we got a partial, forward the data to update on UI
						broadcastUploadDone(null, null, 0, item, null, 0, 0);
						
						mExternalDrive = true;
						partialUploaded(item);
					} catch (WebServiceException wse) {
						mLogService.logFile(String.format("driveService:exception %s", wse.toString()), true);
						// A 404 means no partial exists, which clears mExternalDrive. Other errors
						// leave it unchanged.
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

		private void stopLog() {
			int userId = mApp.getUserId();
			boolean keepLogOn = userId == 163474 || userId == 39598;
			if (!keepLogOn) {
				mLogService.setLogEnabled(false);
			}
		}

		private void stopExternalLocation() {
			mExternalTryLogin = false;
			mWorker.updateLocationService();
		}

		@Override
		public void handleMessage(Message msg) {
			// Each code calls one task. Tasks 2, 3, 4, 5 and 11 reschedule themselves.
			if (msg.what == 2) {
				checkUploadFiles();
			}
			if (msg.what == 3) {
				checkDownloadFiles();
			}
			if (msg.what == 4) {
				checkPurgeFiles();
			}
			if (msg.what == 5) {
				storeSample();
			}
			if (msg.what == 10) {
				doBroadcastBreak();
			}
			if (msg.what == 6) {
				startScan();
			}
			if (msg.what == 7) {
				stopScan();
			}
			if (msg.what == 8) {
				wakeupFromPush();
			}
			if (msg.what == 11) {
				checkLastPartial();
			}
			if (msg.what == 12) {
				stopLog();
			}
			if (msg.what == 13) {
				stopExternalLocation();
			}
		}
	}

}
