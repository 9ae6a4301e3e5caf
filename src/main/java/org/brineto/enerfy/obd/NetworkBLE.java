/*
 * Scanning, pairing, the bound-device list and the GATT link to a dongle. One ScanCallback feeds
 * every scan result into onDeviceFound, which records the device in mDiscovered, passes it to the
 * scan listener unless it is ignored, and completes a pairing waiting for that address. Scanning
 * and pairing share one scanner, which stays on while a scan listener is set or a pairing waits.
 * connect builds a GattLink whose open blocks until the GATT callbacks have connected, found the
 * dongle service and turned notifications on, or until one of them fails. After that, the link's
 * streams write in 20-byte acknowledged chunks and read bytes buffered from notifications.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE: scanning for dongles, the bound devices (kept in the app's SharedPreferences as a
 * JSON array of {uuid, name, isElectric}) and the link, a GATT connection to the device's LE
 * address (DeviceItem.getUuidString()): the app writes to WRITE_UUID and the dongle answers by
 * notifying NOTIFY_UUID, both in the service SERVICE_UUID.
 */
public class NetworkBLE extends NetworkManager {
    private static final String TAG = "NetworkBLE";

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** Notified by the dongle: bytes to the app. */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Written by the app: bytes to the dongle. */
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration (turns notifications on). */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String PREF_BOUND_DEVICES = "BoundDevices";
    // Bytes in one characteristic write (default ATT MTU 23 less 3).
    private static final int WRITE_CHUNK = 20;
    /**
     * Covers the whole of open: connecting, service discovery and turning notifications on, not
     * each step separately.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * How long one chunk write waits for its onCharacteristicWrite before the output stream
     * throws.
     */
    private static final int WRITE_TIMEOUT_SECONDS = 5;
    /**
     * How long a pairing waits for its address to show up in a scan; the timeout runs on the main
     * looper.
     */
    private static final int PAIR_SCAN_SECONDS = 15;

    public interface PairDeviceListener {
        void onDone(boolean success);
    }

    public interface ScanDeviceListener {
        void scanInfo(JSONObject item) throws JSONException;
    }

    /**
     * Guards mScanner, mScanListener, mDiscovered, mIgnored and every pairing field; listener
     * callbacks are always made after it is released.
     */
    private final Object mScanLock = new Object();
    /**
     * Used only to post and cancel the pairing timeout.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    private ScanDeviceListener mScanListener;
    // Devices seen since the scans began, by address: {name, uuid, rssi}
    private final LinkedHashMap<String, JSONObject> mDiscovered = new LinkedHashMap<>();
    /**
     * Ignored addresses still go into mDiscovered and can still complete a pairing; only the scan
     * listener stops hearing about them.
     */
    private final HashSet<String> mIgnored = new HashSet<>();
    // A pairing waiting for its device to show up in the scan
    private String mPairAddress;
    private String mPairName;
    private PairDeviceListener mPairListener;
    /**
     * Kept so endPairing can cancel the timeout and it never fails a later pairing.
     */
    private Runnable mPairTimeout;

    /**
     * A single callback object serves every scan, so stopScan(mScanCallback) stops whichever scan
     * is running.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            mLogService.logFile("BLE scan failed: " + errorCode, true);
            // Clearing mScanner lets the next startScanner try again. A waiting pairing is failed
            // because it can no longer find its device; the scan listener is not told.
            synchronized (mScanLock) {
                mScanner = null;
            }
            failPairing();
        }
    };

    public NetworkBLE(Context context, OBDLogService logService) {
        super(context, logService);
    }

    @Override
    public DeviceItem.NetworkType getNetworkType() {
        return DeviceItem.NetworkType.CoreBluetooth;
    }

    // scanning

    /**
     * Reports each LE device found to the listener, unless it is ignored. Without Bluetooth LE
     * (or with Bluetooth off) nothing is reported.
     */
    public void startScan(ScanDeviceListener listener) {
        // The swap and stop happen under the lock, but startScanner is called after it is released
        // because it takes the lock itself. If the start fails, the listener stays set.
        synchronized (mScanLock) {
            mScanListener = listener;
            // Restarted so the new listener hears the devices around now.
            stopScanner();
        }
        if (!startScanner()) {
            mLogService.logFile("BLE scan not started: no Bluetooth LE", true);
        }
    }

    public void stopScan() {
        synchronized (mScanLock) {
            mScanListener = null;
            // A pairing still needs the scan.
            if (mPairAddress == null) {
                stopScanner();
            }
        }
    }

    /** The devices seen so far are no longer reported. */
    public void ignoreDiscoveredDevices() {
        synchronized (mScanLock) {
            // mDiscovered is never emptied, so this ignores every address seen during this
            // object's life, not just during the current scan.
            mIgnored.addAll(mDiscovered.keySet());
        }
    }

    public void clearIgnoreDiscoveredDevices() {
        synchronized (mScanLock) {
            mIgnored.clear();
        }
    }

    /**
     * {scanning: bool, devices: [{name, uuid, rssi}, ...] (all seen), ignored: [uuid, ...]}
     */
    public JSONObject getDiscoveryInfo() {
        JSONObject info = new JSONObject();
        try {
            synchronized (mScanLock) {
                info.put("scanning", mScanner != null);
                JSONArray devices = new JSONArray();
                for (JSONObject item : mDiscovered.values()) {
                    // Each item is copied through its text, so the caller cannot change the stored
                    // entries. On a JSONException the partly filled info is still returned.
                    devices.put(new JSONObject(item.toString()));
                }
                info.put("devices", devices);
                info.put("ignored", new JSONArray(mIgnored));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDiscoveryInfo", e);
        }
        return info;
    }

    private boolean startScanner() {
        BluetoothLeScanner scanner;
        synchronized (mScanLock) {
            // Returns true when a scan already runs, so a pairing reuses the scan of an active
            // listener.
            if (mScanner != null) {
                return true;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                return false;
            }
            // mScanner is claimed before the scan starts, so two callers racing here cannot both
            // start a scan.
            mScanner = scanner;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            // Called outside the lock: results may arrive at once.
            scanner.startScan(null, settings, mScanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "startScan", e);
            synchronized (mScanLock) {
                // Undoes the claim so a later call can retry.
                mScanner = null;
            }
            return false;
        }
        return true;
    }

    // Called with mScanLock held.
    private void stopScanner() {
        if (mScanner == null) {
            return;
        }
        try {
            // Errors are only logged; mScanner is cleared either way, so the state always reads as
            // not scanning.
            mScanner.stopScan(mScanCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "stopScan", e);
        }
        mScanner = null;
    }

    private void onDeviceFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        // The advertised name is preferred; device.getName is the fallback and throws without the
        // Bluetooth permission.
        String name = null;
        if (result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
            }
        }

        JSONObject item = new JSONObject();
        try {
            item.put("name", name == null ? "" : name);
            item.put("uuid", address);
            item.put("rssi", result.getRssi());
        } catch (JSONException e) {
            Log.e(TAG, "onDeviceFound", e);
            return;
        }

        ScanDeviceListener listener;
        PairDeviceListener pairListener = null;
        synchronized (mScanLock) {
            // A later result for the same address replaces the earlier one, so the stored rssi is
            // always the latest.
            mDiscovered.put(address, item);
            listener = mIgnored.contains(address) ? null : mScanListener;
            // Matched without regard to case. The advertised name wins, and mPairName, the
            // DeviceItem's name, covers a device that advertises none.
            if (mPairAddress != null && mPairAddress.equalsIgnoreCase(address)) {
                pairListener = mPairListener;
                if (name == null || name.isEmpty()) {
                    name = mPairName;
                }
                // Clears the pairing while the lock is still held, so a second result for the same
                // address cannot bind or report it twice. This may also stop the scanner when no
                // scan listener is set.
                endPairing();
            }
        }
        // Binding comes before onDone(true), so the listener already finds the device among the
        // bound ones.
        if (pairListener != null) {
            addDevice(address, name);
            pairListener.onDone(true);
        }
        if (listener != null) {
            try {
                listener.scanInfo(item);
            } catch (JSONException e) {
                Log.e(TAG, "scanInfo", e);
            }
        }
    }

    // bound devices

    public JSONArray getBoundDevices() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // A stored value that does not parse reads as an empty list.
            return new JSONArray(settings.getString(PREF_BOUND_DEVICES, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "getBoundDevices", e);
            return new JSONArray();
        }
    }

    public void setBoundDevices(JSONArray array) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_BOUND_DEVICES, array == null ? "[]" : array.toString());
        // commit writes synchronously, so a getBoundDevices right after sees the new list.
        editor.commit();
    }

    /**
     * Adds the device to the bound devices, or renames it there (keeping its isElectric). A dongle
     * known by its serial number is added without scanning, the serial standing as its uuid.
     */
    public synchronized void addDevice(String uuid, String name) {
        // This read-modify-write of the stored list is serialized only among addDevice calls,
        // which synchronize on this object.
        JSONArray devices = getBoundDevices();
        try {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // An existing entry is renamed in place and keeps its other keys; that path
                // returns without logging.
                if (uuid.equalsIgnoreCase(device.optString("uuid"))) {
                    device.put("name", name);
                    setBoundDevices(devices);
                    return;
                }
            }
            JSONObject device = new JSONObject();
            device.put("uuid", uuid);
            device.put("name", name);
            device.put("isElectric", false);
            devices.put(device);
        } catch (JSONException e) {
            Log.e(TAG, "addDevice", e);
            return;
        }
        setBoundDevices(devices);
        mLogService.logFile("BLE device bound: " + uuid, true);
    }

    private boolean isBound(String uuid) {
        JSONArray devices = getBoundDevices();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && uuid.equalsIgnoreCase(device.optString("uuid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the device (its LE address): at once when it is bound already or has been seen by the
     * scan, else once a scan finds it. onDone(false) when it is not found within
     * PAIR_SCAN_SECONDS or there is no Bluetooth LE. A new request ends a waiting one with false.
     */
    public void pairDevice(DeviceItem device, PairDeviceListener listener) {
        // Upper-cased because BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex.
        // A uuid that is not an address, such as a serial number, fails at once.
        String address = device.getUuidString().toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            listener.onDone(false);
            return;
        }
        // An already bound device succeeds without touching the scanner or a waiting pairing.
        if (isBound(address)) {
            listener.onDone(true);
            return;
        }
        String seenName = null;
        boolean seen;
        PairDeviceListener previous;
        synchronized (mScanLock) {
            JSONObject item = mDiscovered.get(address);
            seen = item != null;
            if (seen) {
                seenName = item.optString("name");
            }
            // The waiting request's listener is taken before endPairing clears it, and it is told
            // false after the lock is released.
            previous = mPairListener;
            // This may stop the scanner; for an unseen device, startScanner below starts it again.
            endPairing();
            if (!seen) {
                mPairAddress = address;
                mPairName = device.getDeviceName();
                mPairListener = listener;
                mPairTimeout = new Runnable() {
                    @Override
                    public void run() {
                        mLogService.logFile("BLE pairing: device not found", true);
                        failPairing();
                    }
                };
                // Fires failPairing on the main thread unless a scan result or endPairing cancels
                // it first.
                mMainHandler.postDelayed(mPairTimeout, PAIR_SCAN_SECONDS * 1000L);
            }
        }
        if (previous != null) {
            previous.onDone(false);
        }
        if (seen) {
            // seenName is "" rather than null for a nameless device, because onDeviceFound stores
            // "" and optString returns it.
            addDevice(address, seenName.isEmpty() ? device.getDeviceName() : seenName);
            listener.onDone(true);
            return;
        }
        // Runs after the lock is released. Any scan result arriving in between already sees
        // mPairAddress set.
        if (!startScanner()) {
            mLogService.logFile("BLE pairing: no Bluetooth LE", true);
            failPairing();
        }
    }

    // Called with mScanLock held.
    private void endPairing() {
        // Cancelling the timeout matters because a stale one would otherwise fail whatever pairing
        // is waiting when it fires.
        if (mPairTimeout != null) {
            mMainHandler.removeCallbacks(mPairTimeout);
        }
        mPairAddress = null;
        mPairName = null;
        mPairListener = null;
        mPairTimeout = null;
        // The scanner stays on only when a scan listener still needs it.
        if (mScanListener == null) {
            stopScanner();
        }
    }

    /**
     * Does nothing when no pairing waits, so a timeout or scan failure after success reports
     * nothing.
     */
    private void failPairing() {
        PairDeviceListener listener;
        synchronized (mScanLock) {
            listener = mPairListener;
            endPairing();
        }
        if (listener != null) {
            listener.onDone(false);
        }
    }

    // the link

    @Override
    public Link connect(DeviceItem device) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        String address = device.getUuidString().toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("No LE address: " + device.getUuidString());
        }
        GattLink link = new GattLink();
        try {
            // open blocks for up to CONNECT_TIMEOUT_SECONDS and closes the link itself when it
            // throws IOException. Only the SecurityException path needs the close here.
            link.open(adapter.getRemoteDevice(address));
        } catch (SecurityException e) {
            link.close();
            throw new IOException("No Bluetooth permission", e);
        }
        mLogService.logFile(String.format("NetworkBLE connected to %s", address), true);
        return link;
    }

    /**
     * The callbacks run on a Bluetooth thread while callers block in open, read or write. mLock
     * guards the GATT handle, the write characteristic, the flags and the receive buffer, and
     * wakes readers.
     */
    private class GattLink extends BluetoothGattCallback implements Link {
        private final Object mLock = new Object();
        /**
         * Released once by onLinkReady, or by fail, which may release it more than once; open
         * acquires it only once.
         */
        private final Semaphore mReady = new Semaphore(0);
        private final Semaphore mWritten = new Semaphore(0);
        private BluetoothGatt mGatt;
        private BluetoothGattCharacteristic mWriteChar;
        private boolean mConnected;   // services found, notifications on
        private boolean mLost;        // disconnected or closed
        private String mFailure;
        /**
         * Volatile because the callback thread writes it and the writer reads it after taking a
         * mWritten permit.
         */
        private volatile int mWriteStatus;
        // Notified bytes not read yet
        private byte[] mBuffer = new byte[256];
        private int mCount;

        private final InputStream mInput = new InputStream() {
            @Override
            public int read() throws IOException {
                synchronized (mLock) {
                    // Blocks until a byte arrives or the link is lost. Bytes already buffered are
                    // still returned after a loss, and only an empty buffer gives -1.
                    while (mCount == 0 && !mLost) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            throw new java.io.InterruptedIOException();
                        }
                    }
                    if (mCount == 0) {
                        return -1;
                    }
                    int b = mBuffer[0] & 0xff;
                    // Shifts the rest left by one. For example, buffer [A,B,C] with mCount 3
                    // returns A, copies two bytes and leaves [B,C] with mCount 2.
                    System.arraycopy(mBuffer, 1, mBuffer, 0, --mCount);
                    return b;
                }
            }
        };

        private final OutputStream mOutput = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Splits the range into writes of at most WRITE_CHUNK bytes, each waiting for its
                // acknowledgement. For example, len 45 gives chunks of 20, 20 and 5 bytes.
                for (int pos = off; pos < off + len; pos += WRITE_CHUNK) {
                    writeChunk(Arrays.copyOfRange(b, pos, Math.min(pos + WRITE_CHUNK, off + len)));
                }
            }
        };

        void open(BluetoothDevice device) throws IOException {
            // autoConnect false asks for a direct connection, and this link receives every GATT
            // callback.
            BluetoothGatt gatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
            synchronized (mLock) {
                // Stored before the wait so close can reach the handle while open is still
                // blocked.
                mGatt = gatt;
            }
            if (gatt == null) {
                throw new IOException("No GATT connection");
            }
            boolean done;
            try {
                done = mReady.tryAcquire(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                done = false;
            }
            String failure;
            synchronized (mLock) {
                // A timeout wins over any recorded reason. A release without mConnected set means
                // fail ran, so its first reason is reported.
                failure = !done ? "timeout" : (mConnected ? null : mFailure);
            }
            if (failure != null) {
                close();
                throw new IOException("GATT connection failed: " + failure);
            }
        }

        private void fail(String failure) {
            synchronized (mLock) {
                // The first reason is kept, because it explains the loss better than the
                // disconnect that usually follows.
                if (mFailure == null) {
                    mFailure = failure;
                }
                mLost = true;
                mLock.notifyAll();
            }
            // Lets a blocked open return at once instead of waiting for the timeout.
            mReady.release();
        }

        private void writeChunk(byte[] chunk) throws IOException {
            BluetoothGatt gatt;
            BluetoothGattCharacteristic characteristic;
            // The handles are read under mLock, but the wait below happens outside it, so
            // notifications and close can proceed during a write.
            synchronized (mLock) {
                if (mLost || !mConnected) {
                    throw new IOException("GATT link lost");
                }
                gatt = mGatt;
                characteristic = mWriteChar;
            }
            // One write at a time: the next waits for the callback of this one.
            synchronized (this) {
                // Drops a late acknowledgement left over from an earlier timed-out write, so it is
                // not taken as this chunk's acknowledgement.
                mWritten.drainPermits();
                boolean started;
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // From API 33 the call returns a status code, and 0 means the write was
                        // queued.
                        started = gatt.writeCharacteristic(characteristic, chunk,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0;
                    }
                    else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        characteristic.setValue(chunk);
                        started = gatt.writeCharacteristic(characteristic);
                    }
                } catch (SecurityException e) {
                    throw new IOException("No Bluetooth permission", e);
                }
                if (!started) {
                    throw new IOException("GATT write not started");
                }
                try {
                    if (!mWritten.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        throw new IOException("GATT write timeout");
                    }
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
                // Read only after the permit, which onCharacteristicWrite releases after storing
                // the status.
                if (mWriteStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new IOException("GATT write failed: " + mWriteStatus);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect moves on to service discovery; a failed connect is handled
            // when the disconnected state arrives.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    if (!gatt.discoverServices()) {
                        fail("service discovery not started");
                    }
                } catch (SecurityException e) {
                    fail("no permission");
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLogService.logFile("NetworkBLE disconnected", true);
                // A disconnect at any time ends the link: it wakes blocked readers, makes later
                // writes throw and ends a waiting open.
                fail("disconnected (" + status + ")");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Discovery fails unless the dongle service and both its characteristics are present.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                fail("no dongle service");
                return;
            }
            BluetoothGattCharacteristic writeChar = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
            if (writeChar == null || notifyChar == null) {
                fail("no dongle characteristics");
                return;
            }
            synchronized (mLock) {
                mWriteChar = writeChar;
            }
            try {
                // Notifications need both the local switch and a CCCD write. Without the
                // descriptor, the link counts as ready at once.
                if (!gatt.setCharacteristicNotification(notifyChar, true)) {
                    fail("notifications refused");
                    return;
                }
                BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD_UUID);
                if (cccd == null) {
                    onLinkReady();
                    return;
                }
                boolean started;
                if (Build.VERSION.SDK_INT >= 33) {
                    started = gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0;
                }
                else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = gatt.writeDescriptor(cccd);
                }
                if (!started) {
                    fail("notifications not enabled");
                }
            } catch (SecurityException e) {
                fail("no permission");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the CCCD write decides readiness; other descriptor writes are ignored.
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onLinkReady();
            }
            else {
                fail("notifications not enabled (" + status + ")");
            }
        }

        private void onLinkReady() {
            synchronized (mLock) {
                // A late ready after a failure or close is ignored, so mConnected never turns true
                // on a lost link.
                if (mLost) {
                    return;
                }
                mConnected = true;
            }
            mReady.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Stored before the release so the waiting writer sees this chunk's status.
            mWriteStatus = status;
            mWritten.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // From API 33 the value comes as its own argument; only notifications of NOTIFY_UUID
            // reach the buffer.
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                received(value);
            }
        }

        // Before API 33 the value comes in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                received(characteristic.getValue());
            }
        }

        private void received(byte[] value) {
            if (value == null) {
                return;
            }
            synchronized (mLock) {
                // Data after a loss or close is dropped, so the reader runs dry and gets -1.
                if (mLost) {
                    return;
                }
                if (mCount + value.length > mBuffer.length) {
                    // Grows to at least double the size. For example, length 256 with mCount 250
                    // and 20 new bytes becomes 512.
                    mBuffer = Arrays.copyOf(mBuffer, Math.max(mBuffer.length * 2, mCount + value.length));
                }
                System.arraycopy(value, 0, mBuffer, mCount, value.length);
                mCount += value.length;
                mLock.notifyAll();
            }
        }

        @Override
        public InputStream getInputStream() {
            return mInput;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutput;
        }

        @Override
        public void close() {
            BluetoothGatt gatt;
            synchronized (mLock) {
                gatt = mGatt;
                // Clearing mGatt makes a second close skip the GATT calls. mLost wakes readers and
                // makes later writes throw "GATT link lost".
                mGatt = null;
                mLost = true;
                mLock.notifyAll();
            }
            if (gatt != null) {
                try {
                    // Disconnected and closed outside the lock, because the disconnect callback
                    // takes mLock in fail.
                    gatt.disconnect();
                    gatt.close();
                } catch (SecurityException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }
}
