package org.brineto.enerfy;

import android.content.Context;

import org.brineto.enerfy.obd.OBDLogService;

/**
 * Records the service's state actions, each with its time, in the OBD log.
 */
public class StateLogService
{
    private static StateLogService mInstance;

    private final Context mContext;

    public enum LogAction
    {
        ACTION_SERVICE_FOREGROUND,
        ACTION_SERVICE_BACKGROUND
    }

    private StateLogService(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized StateLogService getInstance(Context context)
    {
        // One instance per application (a new one only when the application itself is new).
        if (mInstance == null || mInstance.mContext != context.getApplicationContext())
            mInstance = new StateLogService(context);
        return mInstance;
    }

    /** Writes "<time> <action>" to the OBD log. */
    public void logWithAction(LogAction action)
    {
        OBDLogService.getSingleton(mContext).logFile(action.toString(), true);
    }
}
