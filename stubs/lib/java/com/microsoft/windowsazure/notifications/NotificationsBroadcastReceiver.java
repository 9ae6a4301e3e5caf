// Stand-in for the Azure Notification Hubs Android library's
// com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver (not served by the registry): the
// manifest registers it for com.google.android.c2dm.intent.RECEIVE; it creates the handler registered with
// NotificationsManager.handleNotifications and hands it the incoming push's extras.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.w(TAG, "Push without data ignored");
            return;
        }
        NotificationsHandler handler = NotificationsManager.getHandler(context);
        if (handler == null) {
            Log.w(TAG, "No notifications handler registered, push dropped");
            return;
        }
        handler.onReceive(context, extras);
    }
}
