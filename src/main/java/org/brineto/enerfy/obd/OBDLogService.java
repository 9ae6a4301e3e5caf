package org.brineto.enerfy.obd;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: while enabled, every logFile line is appended to the current file
 * files/logs/&lt;yyyy-MM-dd HH-mm-ss&gt;.log (named by the time the file was begun), with a
 * "yyyy-MM-dd HH:mm:ss.SSS " timestamp in front when asked. Every line also goes to logcat. It
 * starts enabled, so receivers that log before the service runs are kept; the service turns it
 * off and on (setLogEnabled), and initNewLog begins a new file.
 */
public class OBDLogService {

    private static final String TAG = "OBDLogService";

    private static OBDLogService sInstance;

    private final Context mContext;
    private final File mLogDir;
    private final SimpleDateFormat mFileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
    private final SimpleDateFormat mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private boolean mLogEnabled = true;
    private File mLogFile;

    /**
     * One instance per application (a new Application, as in a new process, gets a new one).
     */
    public static synchronized OBDLogService getSingleton(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new OBDLogService(appContext);
        }
        return sInstance;
    }

    private OBDLogService(Context context) {
        mContext = context;
        mLogDir = new File(context.getFilesDir(), "logs");
    }

    public synchronized void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    /**
     * The next line goes to a new file.
     */
    public synchronized void initNewLog() {
        mLogFile = null;
    }

    public synchronized void logFile(String text, boolean addTimestamp) {
        Log.d(TAG, text);
        if (!mLogEnabled) {
            return;
        }
        Date now = new Date();
        if (mLogFile == null) {
            mLogDir.mkdirs();
            mLogFile = new File(mLogDir, mFileNameFormat.format(now) + ".log");
        }
        String line = addTimestamp ? mTimestampFormat.format(now) + " " + text : text;
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8);
            try {
                writer.write(line);
                writer.write("\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot write log file", e);
        }
    }
}
