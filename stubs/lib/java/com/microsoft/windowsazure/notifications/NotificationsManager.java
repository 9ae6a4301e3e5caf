// Stand-in for the Azure Notification Hubs Android library's
// com.microsoft.windowsazure.notifications.NotificationsManager (not served by the registry): remembers which
// NotificationsHandler gets the app's pushes, in SharedPreferences, for NotificationsBroadcastReceiver to
// create. There is no push service on this machine, so nothing registers with one.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class NotificationsManager {
    private static final String TAG = "NotificationsManager";
    private static final String PREFERENCES_NAME = "com.microsoft.windowsazure.notifications";
    private static final String KEY_HANDLER_CLASS = "handlerClass";

    private NotificationsManager() {
    }

    public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> notificationsHandlerClass) {
        getPreferences(context).edit().putString(KEY_HANDLER_CLASS, notificationsHandlerClass.getName()).apply();
    }

    /** A new instance of the registered handler, or null when none is registered or it can't be made. */
    static NotificationsHandler getHandler(Context context) {
        String className = getPreferences(context).getString(KEY_HANDLER_CLASS, null);
        if (className == null) {
            return null;
        }
        try {
            Class<?> handlerClass = Class.forName(className, true, context.getClassLoader());
            return (NotificationsHandler) handlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "Can't create the notifications handler " + className, e);
            return null;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
