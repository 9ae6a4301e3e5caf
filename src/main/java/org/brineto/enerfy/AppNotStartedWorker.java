/*
 * Runs as a background work item that checks whether the app's vehicle service exists. When it
 * does not, the worker posts a notification asking the user to start the app. On Android O and
 * later, notifyAppNotStarted first registers the channel the notification is posted to.
 */
package org.brineto.enerfy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AppNotStartedWorker extends Worker
{
    public static final String WORK_NAME = "AppNotStartedWork";
    private static final String TAG = "AppNotStartedWorker";
    /**
     * Context given at construction, used for both the service lookup and the notification.
     */
    private Context mContext;

    public AppNotStartedWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        mContext=context;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        // A null service is the only condition tested. The work reports success either way, so
        // WorkManager does not retry it.
        OBDService obdService = EnerfyApp.getSingleton(mContext).getObdService();
        if (obdService==null)
        { // app is not started, cannot connect to vehicle. Notify the user to start the app.
            notifyAppNotStarted(mContext);
        }
        return Result.success();
    }

    private void notifyAppNotStarted(Context mContext)
    {
        // Below Android O the channel id stays empty, since NotificationCompat ignores channel ids
        // there. On those versions the vibration pattern and PRIORITY_MAX apply instead of channel
        // importance.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = createNotificationChannel(mContext);
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping opens WebViewActivity in a new task, clearing any activities above it if it is
        // already running.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.icon_note)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle("App is not started!")
                .setContentText("Start your app to keep recording drives!")
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);

        Notification notification = builder.build();

        // With the fixed id 0, a repeat run replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(0, notification);
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(Context context)
    {
        // Registering channel2 again on a later run does not create a second channel.
        String channelId = "channel2";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth Connect", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

}
