package org.brineto.enerfy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.json.JSONException;
import org.json.JSONObject;

import org.brineto.enerfy.obd.OBDLogService;

/**
 * The app's Application: starts and binds OBDService, and answers the logged-in user's values
 * (kept by the web layer in the default SharedPreferences) and the flavour values (resources).
 */
public class EnerfyApp extends Application implements Configuration.Provider
{
    private static final String TAG = "EnerfyApp";

    private OBDService mObdService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof OBDService.LocalBinder) {
                mObdService = ((OBDService.LocalBinder) service).getService();
                Log.d(TAG, "OBDService bound");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mObdService = null;
            Log.d(TAG, "OBDService unbound");
        }
    };

    public static EnerfyApp getSingleton(Context context)
    {
        return (EnerfyApp) context.getApplicationContext();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Pushes arriving through the notifications library go to AzureNotificationsHandler.
        NotificationsManager.handleNotifications(this, getString(R.string.push_sender_id), AzureNotificationsHandler.class);
    }

    /** WorkManager initialises itself on first use with this configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        return new Configuration.Builder().build();
    }

    /**
     * Starts OBDService and binds it. From the foreground (an activity) a plain start is allowed;
     * from the background (receivers) Android O and later need a foreground-service start.
     */
    public void startupServices(boolean foreground)
    {
        if (mObdService != null)
            return;
        Intent intent = new Intent(this, OBDService.class);
        if (!foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** The bound service, or null while it is not bound. */
    public OBDService getObdService()
    {
        return mObdService;
    }

    public boolean isObdServiceStarted()
    {
        return mObdService != null;
    }

    public void wakeupFromPush()
    {
        if (mObdService != null)
            mObdService.wakeupFromPush();
        else
            startupServices(false);
    }

    private SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isLoggedIn()
    {
        return getAuthToken() != null;
    }

    /** null when nobody is logged in. */
    public String getAuthToken()
    {
        return getPreferences().getString("authToken", null);
    }

    /** 0 when nobody is logged in. */
    public int getUserId()
    {
        return getPreferences().getInt("userId", 0);
    }

    public EnerfyUserProfile getUserProfile()
    {
        return new EnerfyUserProfile(getPreferences().getString("userProfile", null));
    }

    /** The texts of the user's language (keys Alert_*); empty when none are stored. */
    public JSONObject getLanguageTexts()
    {
        String texts = getPreferences().getString("languageTexts", null);
        if (texts != null) {
            try {
                return new JSONObject(texts);
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable language texts: " + e);
            }
        }
        return new JSONObject();
    }

    public boolean hasInsurance()
    {
        return !getUserProfile().getInsurances().isEmpty();
    }

    public boolean isExternalApp()
    {
        return getResources().getBoolean(R.bool.is_external_app);
    }

    public boolean isNewApp()
    {
        return getResources().getBoolean(R.bool.is_new_app);
    }

    public boolean getNewPermissionMode()
    {
        return getResources().getBoolean(R.bool.new_permission_mode);
    }

    public int getAppId()
    {
        return getResources().getInteger(R.integer.app_id);
    }

    /** Seconds. */
    public int getNonObdTimeout()
    {
        return getResources().getInteger(R.integer.non_obd_timeout);
    }

    /** This app stores no such value. */
    public String getMalk()
    {
        return null;
    }

    public void logBatteryInfo()
    {
        // The battery broadcast is sticky: registering without a receiver returns its last value.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        OBDLogService logService = OBDLogService.getSingleton(this);
        if (battery == null) {
            logService.logFile("Battery level: unknown", true);
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        logService.logFile(String.format("Battery level: %d%%, plugged: %b", scale > 0 ? level * 100 / scale : level, plugged != 0), true);
    }
}
