// Stand-in for the Azure Notification Hubs Android library's
// com.microsoft.windowsazure.notifications.NotificationsHandler (not served by the registry): the app's push
// handler extends it and is handed each incoming push's extras by NotificationsBroadcastReceiver. It needs a
// public constructor without arguments, which the receiver calls.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public abstract class NotificationsHandler {

    /** One incoming push; bundle holds its data (the intent's extras). */
    public abstract void onReceive(Context context, Bundle bundle);
}
