package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's known Bluetooth devices ("my devices": car units and dongles) and which of them is
 * connected. Each is a JSON object with the keys OBDService.getPairedDevices gives (macAddress,
 * deviceName, car, disabled, insNo, regNo, connected, deviceClass, deviceClassMajor, uuids,
 * peripheral; a car unit has no or a null "peripheral", a dongle has one). The list is kept as a
 * JSON array string in the SharedPreferences file "MyBTDevices", key "myDevices". Connected
 * devices that are not among them are only remembered (by address) while the app runs
 * (allDevices).
 */
public class MyBTDevices {

    private static final String TAG = "MyBTDevices";
    private static final String PREFS_NAME = "MyBTDevices";
    private static final String KEY_MY_DEVICES = "myDevices";

    private static MyBTDevices sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private JSONArray mMyDevices;
    private JSONArray mOtherDevices = new JSONArray();

    /**
     * One instance per application (a new Application, as in a new process, gets a new one).
     */
    public static synchronized MyBTDevices getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MyBTDevices(appContext);
        }
        return sInstance;
    }

    private MyBTDevices(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            mMyDevices = new JSONArray(mPrefs.getString(KEY_MY_DEVICES, "[]"));
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
            mMyDevices = new JSONArray();
        }
    }

    private void save() {
        mPrefs.edit().putString(KEY_MY_DEVICES, mMyDevices.toString()).apply();
    }

    private static int indexOf(JSONArray devices, String macAddress) {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && macAddress.equals(device.optString("macAddress"))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject copy(JSONObject device) {
        try {
            return new JSONObject(device.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray copy(JSONArray devices) {
        try {
            return new JSONArray(devices.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void putInAll(String key, boolean value) {
        try {
            for (int i = 0; i < mMyDevices.length(); i++) {
                mMyDevices.getJSONObject(i).put(key, value);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        }
    }

    /**
     * A device connected: one of mine is marked connected, any other is remembered.
     */
    public synchronized void add(BluetoothDevice device) {
        String macAddress = device.getAddress();
        try {
            int ix = indexOf(mMyDevices, macAddress);
            if (ix >= 0) {
                mMyDevices.getJSONObject(ix).put("connected", true);
                save();
            } else if (indexOf(mOtherDevices, macAddress) < 0) {
                JSONObject other = new JSONObject();
                other.put("macAddress", macAddress);
                other.put("connected", true);
                mOtherDevices.put(other);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        }
    }

    /**
     * A device disconnected: one of mine is marked disconnected, any other is forgotten.
     */
    public synchronized void remove(BluetoothDevice device) {
        String macAddress = device.getAddress();
        try {
            int ix = indexOf(mMyDevices, macAddress);
            if (ix >= 0) {
                mMyDevices.getJSONObject(ix).put("connected", false);
                save();
            }
            ix = indexOf(mOtherDevices, macAddress);
            if (ix >= 0) {
                mOtherDevices.remove(ix);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        }
    }

    /**
     * Bluetooth is off: nothing is connected.
     */
    public synchronized void clean() {
        putInAll("connected", false);
        mOtherDevices = new JSONArray();
        save();
    }

    /**
     * A copy of my devices.
     */
    public synchronized JSONArray getMyDevices() {
        return copy(mMyDevices);
    }

    /**
     * My devices followed by the other connected devices.
     */
    public synchronized JSONArray allDevices() {
        JSONArray all = copy(mMyDevices);
        for (int i = 0; i < mOtherDevices.length(); i++) {
            all.put(copy(mOtherDevices.optJSONObject(i)));
        }
        return all;
    }

    /**
     * A copy of the first of my devices that is connected and not disabled, or null.
     */
    public synchronized JSONObject deviceConnected() {
        for (int i = 0; i < mMyDevices.length(); i++) {
            JSONObject device = mMyDevices.optJSONObject(i);
            if (device != null && device.optBoolean("connected") && !device.optBoolean("disabled")) {
                return copy(device);
            }
        }
        return null;
    }

    /**
     * A copy of my device with that address, or null.
     */
    public synchronized JSONObject getDeviceWithAddress(String macAddress) {
        int ix = indexOf(mMyDevices, macAddress);
        return ix >= 0 ? copy(mMyDevices.optJSONObject(ix)) : null;
    }

    /**
     * Adds the device to mine, or replaces the one with its macAddress. A device that connected
     * before it became mine is marked connected.
     */
    public synchronized void addWithObject(JSONObject device) throws JSONException {
        JSONObject stored = copy(device);
        String macAddress = stored.getString("macAddress");
        int otherIx = indexOf(mOtherDevices, macAddress);
        if (otherIx >= 0) {
            mOtherDevices.remove(otherIx);
            stored.put("connected", true);
        }
        int ix = indexOf(mMyDevices, macAddress);
        if (ix >= 0) {
            mMyDevices.put(ix, stored);
        } else {
            mMyDevices.put(stored);
        }
        save();
    }

    /**
     * Disables (logged out) or enables all my devices; a disabled device never counts as connected.
     */
    public synchronized void changeDisabled(boolean disabled) {
        putInAll("disabled", disabled);
        save();
    }
}
