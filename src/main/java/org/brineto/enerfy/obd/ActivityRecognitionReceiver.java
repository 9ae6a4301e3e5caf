/*
 * Receives Play services activity recognition results, logs each probable activity with its
 * confidence, and turns them into calls on the shared ActivityRecognitionManager. The most
 * probable activity is passed on with a 2 s debounce. In-vehicle state comes from per-type
 * confidences, with enter and exit thresholds and a guard for ambiguous readings. The class also
 * holds helpers that build high-priority notifications on one channel, restart app services
 * through WorkManager and map activity types to display names.
 */
package org.brineto.enerfy.obd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;

import java.util.concurrent.TimeUnit;

import org.brineto.enerfy.AppNotStartedWorker;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.R;
import org.brineto.enerfy.WebViewActivity;

public class ActivityRecognitionReceiver extends BroadcastReceiver {

	private static final String TAG = "ActivityReceiver";

	public static final String ACTIVITY_DRIVE_ENTER = "eu.brineto.intent.ACTIVITY_DRIVE_ENTER";
	public static final String ACTIVITY_DRIVE_EXIT = "eu.brineto.intent.ACTIVITY_DRIVE_EXIT";
	public static final String ACTIVITY_EVENT_CHANGE = "eu.brineto.intent.ACTIVITY_EVENT_CHANGE";


	@Override
	public void onReceive(Context context, Intent intent) {
		// The new Handler and this context matter only if this call creates the singleton;
		// otherwise the existing instance and its handler are used.
		ActivityRecognitionManager mManager = ActivityRecognitionManager.getInstance(new Handler(), context);
		OBDLogService mLogService = OBDLogService.getSingleton(context);
		mLogService.logFile("Received transition event: " + intent.getAction(), true);

		// Only the action set on the manager's activityIntent is processed; any other action is
		// logged and ignored.
		if (intent.getAction().equals(ACTIVITY_EVENT_CHANGE)) {

			// Null when the intent holds no recognition result, in which case nothing further
			// happens.
			ActivityRecognitionResult activityReco = ActivityRecognitionResult.extractResult(intent);

			if (activityReco != null) {

				// -1 marks a type absent from the result; since -1 is below 15, a result with no
				// IN_VEHICLE entry counts as an exit reading.
				int inVehicleConf = -1;
				int tiltingConf = -1;
				int unknownConf = -1;
				int stillConf = -1;

				// Read once so that the whole result is classified under one setting.
				boolean fakeInVehicle = mManager.getFakeInVehicle();
				Integer inVehicleUpdate = null;

				// With 2000 ms, the manager's current activity changes only after 2 s pass with no
				// newer result.
				mManager.setCurrentActivity(activityReco.getMostProbableActivity(), 2000);

				for (DetectedActivity activity : activityReco.getProbableActivities()) {
					mLogService.logFile(String.format("DetectedActivity: %s, confidence: %d", getActivityString(activity.getType()), activity.getConfidence()), true);

					int at = activity.getType();
					// In fake mode a WALKING entry is scored as IN_VEHICLE, replacing any real
					// IN_VEHICLE confidence seen earlier in the list.
					if (at == DetectedActivity.WALKING && fakeInVehicle)
						at = DetectedActivity.IN_VEHICLE;

					if (at == DetectedActivity.IN_VEHICLE) {
						inVehicleConf = activity.getConfidence();
					}
					if (at == DetectedActivity.TILTING) {
						tiltingConf = activity.getConfidence();
					}
					if (at == DetectedActivity.UNKNOWN) {
						unknownConf = activity.getConfidence();
					}
					if (at == DetectedActivity.STILL) {
						stillConf = activity.getConfidence();
					}

				}

				// Guard applied only while already in vehicle: tilting or unknown at 10 or more,
				// or still and in-vehicle both at 10 or more, cancels any pending exit and sends
				// no update. Example: in vehicle with IN_VEHICLE 40 and STILL 30 leaves the state
				// unchanged and drops a pending exit.
				if (mManager.isInVehicle() && (tiltingConf >= 10 || unknownConf >= 10 || (stillConf >= 10 && inVehicleConf >= 10))) {
					mLogService.logFile("inVehicle tricky situation", true);
					mManager.resetNotInVehicleDelay();
				} else {

					// 60 or more is an enter and below 15 an exit; 15 to 59 leaves inVehicleUpdate
					// null, so nothing is sent. Example: not in vehicle with IN_VEHICLE 75 gives
					// 0, which the manager commits at once.
					if (inVehicleConf >= 60) {
						mLogService.logFile("inVehicle = ActivityTransition.ACTIVITY_TRANSITION_ENTER", true);
						inVehicleUpdate = 0;
					} else if (inVehicleConf < 15) {
						mLogService.logFile("inVehicle = ActivityTransition.ACTIVITY_TRANSITION_EXIT", true);
						inVehicleUpdate = 1; //not in vehicle
					}
				}

				// The manager applies its own hold rules, so a value equal to the current state
				// has no effect there.
				if (inVehicleUpdate != null) {
					mLogService.logFile(String.format("setInVehicle = %d", inVehicleUpdate), true);
					mManager.setInVehicle(inVehicleUpdate);
				}

			}
		}

	}

	/**
	 * Sends an extra-less broadcast limited to this app's package.
	 */
	private void broadcast(Context context, String type) {

		String intentReceiverPackage = context.getPackageName();
		Intent intent = new Intent(type);
		intent.setPackage(intentReceiverPackage);

		context.sendBroadcast(intent);
	}

	/**
	 * Debug notification with id 0, which the other notify methods also use, so each replaces
	 * whichever one was shown before.
	 */
	public void notifyActivity(Context context, int confidence, int activityType) {
		String title = String.format("DETECTED - %s, confidence %d", getActivityString(activityType), confidence);

		// Stays empty below API 26, where NotificationCompat does not use a channel.
		String CHANNEL_ID = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CHANNEL_ID = createNotificationChannel(context);
		}
		NotificationManager mNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent mIntent = new Intent(context, WebViewActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping opens WebViewActivity in a new task, clearing activities above an existing
		// instance of it.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notice = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_note)
				.setContentTitle("Debug")
				.setContentText(title)
				.setContentIntent(mPendingIntent)
				.setVibrate(new long[]{500, 500, 500, 500, 500})
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
		mNotifier.notify(0, notice);
	}

	/**
	 * Values other than enter/exit, or other than vehicle/walking, leave their part of the title
	 * empty; for example a STILL exit gives "Exited ".
	 */
	public void notifyTest(Context context, int transition, int activityType) {
		String CHANNEL_ID = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CHANNEL_ID = createNotificationChannel(context);
		}
		NotificationManager mNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent mIntent = new Intent(context, WebViewActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

		String ev = "";
		switch (transition) {
			case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
				ev = "Entered";
				break;
			case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
				ev = "Exited";
				break;
		}

		String at = "";
		switch (activityType) {
			case DetectedActivity.IN_VEHICLE:
				at = "vehicle";
				break;
			case DetectedActivity.WALKING:
				at = "walking";
				break;
		}

		String title = String.format("%s %s", ev, at);
		Notification notice = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_note)
				.setContentTitle(title)
				.setContentText("")
				.setContentIntent(mPendingIntent)
				.setVibrate(new long[]{500, 500, 500, 500, 500})
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build();
		mNotifier.notify(0, notice);
	}

	/**
	 * No notification is shown only when the OBD service is started, the user is in vehicle and a
	 * drive is already active; in vehicle without the service asks for interaction, and not in
	 * vehicle always notifies.
	 */
	private void notifyDrive(Context context, boolean inVehicle) {
		String title = "";
		String text = "";
		int showNotification = 1;
		EnerfyApp app = EnerfyApp.getSingleton(context);
		if (app.isObdServiceStarted() && inVehicle) {
			OBDService service = app.getObdService();
			if (!service.isDriveActive()) {
				title = "In vehicle";
				text = "Service is online";
			} else {
				showNotification = 0;
			}
		} else if (inVehicle) {
			title = "In vehicle 2";
			text = "Service is not online, need interaction";
		} else {
			title = "Not in vehicle";
			text = "System says you are not driving";
		}

		if (showNotification == 1) {

			String CHANNEL_ID = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CHANNEL_ID = createNotificationChannel(context);
			}

			NotificationManager mNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent mIntent = new Intent(context, WebViewActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

			Notification notice = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.icon_note)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(mPendingIntent)
					.setVibrate(new long[]{500, 500, 500, 500, 500})
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.build();
			mNotifier.notify(0, notice);
		}
	}


	/**
	 * Creating a channel whose id already exists does not add a second one, so calling this before
	 * each notification is harmless.
	 */
	private String createNotificationChannel(Context context) {
		// Only called on API 26+, where NotificationChannel exists
		String channelID = "channel3";
		CharSequence name = "Activity Transition";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel = new NotificationChannel(channelID, name, importance);
		channel.setLightColor(Color.BLUE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		return channelID;
	}

	/**
	 * Only when no OBD service exists, starts the services and queues AppNotStartedWorker 10 s
	 * later; REPLACE under the unique work name keeps a single pending check and restarts its 10 s
	 * wait on each call.
	 */
	private void checkAppNotStarted(Context context) {
		EnerfyApp app = EnerfyApp.getSingleton(context);
		if (app.getObdService() == null) {
			app.startupServices(false);

            // Both set to false, so low battery or not charging never holds the worker back.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();

			OneTimeWorkRequest checkMainActivityWork =
					new OneTimeWorkRequest.Builder(AppNotStartedWorker.class)
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .setConstraints(constraints)
							.build();


			WorkManager.getInstance(context).enqueueUniqueWork(AppNotStartedWorker.WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
					checkMainActivityWork);

		}
	}


	/**
	 * UNKNOWN and any type not listed here map to "Unknown".
	 */
	private String getActivityString(int detectedActivityType) {
		switch(detectedActivityType) {
			case DetectedActivity.ON_BICYCLE:
				return "On Bicycle";
			case DetectedActivity.ON_FOOT:
				return "On foot";
			case DetectedActivity.RUNNING:
				return "Running";
			case DetectedActivity.STILL:
				return "Still";
			case DetectedActivity.TILTING:
				return "Tilting";
			case DetectedActivity.WALKING:
				return "Walking";
			case DetectedActivity.IN_VEHICLE:
				return "In vehicle";
			default:
				return "Unknown";
		}
	}

}
