package org.brineto.enerfy.obd;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Listens to the accelerometer (m/s²) and the gyroscope (rad/s) while registered and sums their
 * readings into one of two buffers. The reader takes the current buffer number, toggles (new
 * readings then go to the other, cleared buffer) and reads the averages of the one it took with
 * sensorValues.
 */
public class AccelerometerManager implements SensorEventListener {

    private static final String TAG = "AccelerometerManager";

    private static AccelerometerManager sInstance;

    private final Context mContext;
    private final SensorManager mSensorManager;
    private boolean mRegistered;
    private int mCurrentBuffer;
    // [buffer][axis] sums and [buffer] counts
    private final double[][] mAccSums = new double[2][3];
    private final int[] mAccCounts = new int[2];
    private final double[][] mRotSums = new double[2][3];
    private final int[] mRotCounts = new int[2];

    /**
     * One instance per application (a new Application, as in a new process, gets a new one).
     */
    public static synchronized AccelerometerManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new AccelerometerManager(appContext);
        }
        return sInstance;
    }

    private AccelerometerManager(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts listening; a sensor the phone does not have is left out. Calling it again while
     * registered does nothing.
     */
    public synchronized void registerListeners() {
        if (mRegistered) {
            return;
        }
        mRegistered = true;
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
        Log.d(TAG, String.format("registered (accelerometer %b, gyroscope %b)", accelerometer != null, gyroscope != null));
    }

    public synchronized void unregisterListeners() {
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mSensorManager.unregisterListener(this);
    }

    public synchronized int getCurrentBuffer() {
        return mCurrentBuffer;
    }

    /**
     * Switches to the other buffer and clears it.
     */
    public synchronized void toggleBuffer() {
        mCurrentBuffer = 1 - mCurrentBuffer;
        clear(mCurrentBuffer);
    }

    private void clear(int buffer) {
        for (int axis = 0; axis < 3; axis++) {
            mAccSums[buffer][axis] = 0;
            mRotSums[buffer][axis] = 0;
        }
        mAccCounts[buffer] = 0;
        mRotCounts[buffer] = 0;
    }

    /**
     * The averages of a buffer: "acc" and "rot" each x, y, z, or an empty array when no reading
     * of that sensor arrived.
     */
    public synchronized HashMap<String, Double[]> sensorValues(int buffer) {
        HashMap<String, Double[]> values = new HashMap<>();
        values.put("acc", average(mAccSums[buffer], mAccCounts[buffer]));
        values.put("rot", average(mRotSums[buffer], mRotCounts[buffer]));
        return values;
    }

    private static Double[] average(double[] sums, int count) {
        if (count == 0) {
            return new Double[0];
        }
        return new Double[] {sums[0] / count, sums[1] / count, sums[2] / count};
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        double[] sums;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            sums = mAccSums[mCurrentBuffer];
            mAccCounts[mCurrentBuffer]++;
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            sums = mRotSums[mCurrentBuffer];
            mRotCounts[mCurrentBuffer]++;
        } else {
            return;
        }
        for (int axis = 0; axis < 3; axis++) {
            sums[axis] += event.values[axis];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
