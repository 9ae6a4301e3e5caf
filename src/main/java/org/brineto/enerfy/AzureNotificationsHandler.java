/*
 * Handles incoming push messages. onReceive reads the payload from the bundle and shows a
 * notification when there is a body. It always posts a receipt to the web service, then wakes the
 * app or uploads log files according to bits of actionBitmap. sendNotification reads the ctx
 * stored by onReceive, so it only works after onReceive has run. Notifications share one fixed id
 * that BadgeCounter.Clear also cancels, and the badge number comes from BadgeCounter.
 */
package org.brineto.enerfy;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AzureNotificationsHandler extends NotificationsHandler
{
    /**
     * With a fixed id, each new push notification replaces the previous one; the same value is
     * also passed to uploadFile.
     */
    public static final int NOTIFICATION_ID = 100;
    private static final String LogCategory = "Log";
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;
    private Context ctx;

    /**
     * Sends the receipt through the web-service singleton; the empty listener means neither
     * success nor failure is acted on.
     */
    private void postPushAction(final Context context, String pushId, int action) throws JSONException
    {
        JSONObject pushActionInfo = new JSONObject();
        pushActionInfo.put("pushId", pushId);// The value of the "pushId" property from the payload.
        pushActionInfo.put("userAction", action); // Value set in the "userAction" parameter.
        pushActionInfo.put("infoType", "");
        pushActionInfo.put("addInfo", "");// Not used here.
        // Post the user action support information.
        EnerfyWebService.getSingleton(context).postJsonFeed("v2/pushregister/receipt",true, true, "application/json", pushActionInfo.toString(), new EnerfyWebService.JsonRequestListener(){
            @Override
            public void onError(int errorcode, String errormsg) throws JSONException
            {
            }

            @Override
            public void onSuccess(Object data, String message) throws JSONException
            {
            }
        });
    }

    private void uploadLogFiles(Context context)
    {  // Upload all log files.
        // dir.list returns null when the logs folder does not exist or is not a directory, and
        // then nothing is uploaded.
        final String logsFolder = String.format("%s/%s/",context.getFilesDir().getAbsolutePath(), "logs");
        File dir = new File(logsFolder);

        String[] logs = dir.list();
        if (logs == null)
            return;
        for (String name : logs) // We don't test the file names, just upload all in this folder!
        {
            EnerfyWebService service = EnerfyWebService.getSingleton(context);
            try {
                // Each file is uploaded on its own and the results are ignored; a JSONException
                // for one file is printed and the loop moves on to the next.
                service.uploadFile(dir.getAbsolutePath()+"/"+name, NOTIFICATION_ID, LogCategory, new EnerfyWebService.FileUploadListener() {
                    @Override
                    public void onProgress(float progress) throws JSONException
                    {
                    }

                    @Override
                    public void onSuccess() throws JSONException
                    {
                    }

                    @Override
                    public void onError(int errorcode, String errormsg) throws JSONException
                    {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Bundle bundle) {
        // Stored for sendNotification, which uses ctx rather than taking a context.
        ctx = context;
        String pushId = bundle.getString("pushId");
        if (pushId==null) pushId="unknown";
        String launchUrl = bundle.getString("launchUrl");  // if null or empty, ignored
        String title = bundle.getString("title");
        String body = bundle.getString("body");
        // The value must parse as a decimal integer, or Integer.valueOf throws
        // NumberFormatException before anything below runs. For example, "5" sets both the 0x1 and
        // 0x4 bits, so the app is woken and logs are uploaded.
        int action = Integer.valueOf(bundle.getString("actionBitmap", "0"));  // 0x1: Wake up app service, 0x4: Upload logs
        if (launchUrl !=null && !launchUrl.equals("")) // substitute the correct scheme for this flavor
        {
            launchUrl=launchUrl.replace("enerfy://", ctx.getString(R.string.app_scheme_name) +"://");
        }
        // A push without a body shows no notification but still gets its receipt and its actions.
        if(body != null && !body.equals(""))
        {
            sendNotification(pushId, title, body, launchUrl);
        }
        try
        {
            // User action 3 is sent for every push, whether or not a notification was shown.
            postPushAction(context, pushId,3);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        if ((action &0x1) > 0)
        {   // Wake up app from push message.
            EnerfyApp.getSingleton(context).wakeupFromPush();
        }
        if((action & 0x4) > 0)
        {   // Upload all log files.
            uploadLogFiles(context);
        }
    }

    /**
     * Tapping the notification opens WebViewActivity with the launch URL, when present, as its
     * data, plus the fromNotification and pushId extras.
     */
    private void sendNotification(String pushId, String title, String msg, String launchUrl) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);

        // Marks the intent as started from a notification.
        intent.putExtra("fromNotification", true);
        intent.putExtra("pushId", pushId);

        if (launchUrl!=null && !launchUrl.equals(""))
            intent.setData(Uri.parse(launchUrl));

        mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "default"; // Default notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {   // Need to create the channel for Android Oreo and above.
            CharSequence name = "Default Channel";
            String description = "Notification for trips etc";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            mNotificationManager.createNotificationChannel(channel);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The badge number is read before the counter is incremented, so it shows the stored
        // count, which starts at 1.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.icon_note)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSound(defaultSoundUri)
                    .setAutoCancel(true)
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setNumber(BadgeCounter.Count(this.ctx));
        // The counter only goes up while the app is not in the foreground, so pushes received
        // while it is in use leave the count unchanged.
        if(!isRunning(ctx))
            BadgeCounter.IncrementCounter(this.ctx);

        Notification notification = mBuilder.build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns true only if a running process with the package's name has foreground importance; a
     * null process list counts as not running.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }
        final String processName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }
}
