/*
 * Keeps the push notification badge count in the private notifications preferences. The
 * notification handler reads it with Count and raises it with IncrementCounter, and Clear resets
 * it.
 */
package org.brineto.enerfy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public class BadgeCounter
{
    public static final String NOTIFICATIONS_PREFS = "notifications";
    public static final String NOTIFICATIONS_COUNT = "count";

    /**
     * Returns 1, not 0, when no count has been stored yet.
     */
    public static int Count(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(NOTIFICATIONS_COUNT, 1);
    }

    /**
     * Reads, adds one and writes back with commit, which writes synchronously; from an empty store
     * the first call saves 2.
     */
    public static void IncrementCounter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);

        int count = prefs.getInt(NOTIFICATIONS_COUNT, 1);

        count++;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(NOTIFICATIONS_COUNT,count);

        editor.commit();
    }

    /**
     * Wipes the whole preferences file, so Count falls back to 1, and cancels the notification
     * posted under AzureNotificationsHandler's id.
     */
    public static void Clear(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AzureNotificationsHandler.NOTIFICATION_ID);

    }
}
