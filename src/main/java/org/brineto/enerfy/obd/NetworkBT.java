/*
 * Opens classic Bluetooth serial (RFCOMM, SPP UUID) links to bonded devices, and pairs devices on
 * request. connect() finds the bonded device by address and wraps its connected socket in a
 * SocketLink. pairDevice() sets up one pairing at a time in fields guarded by mPairLock and
 * registers a PairReceiver. That receiver turns discovery and bond-state broadcasts into bond()
 * and finishPairing() calls. finishPairing() clears the shared state through stopPairing() before
 * calling the listener, so later broadcasts for the same pairing report nothing.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Classic Bluetooth: the link is an RFCOMM socket (serial port profile) to a bonded device of the
 * list, found by its MAC address (DeviceItem.getUuidString()).
 */
public class NetworkBT extends NetworkManager {
    private static final String TAG = "NetworkBT";

    /** Serial port profile */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * pairDevice and finishPairing pick which callback fires; onStop means discovery ended, or
     * could not start, before the device was found.
     */
    public interface PairDeviceListener {
        void onAlreadyBonded();
        void onSuccess();
        void onError();
        void onStop();
    }

    /**
     * finishPairing maps each value to one listener callback.
     */
    private enum PairResult { Success, Error, Stop }

    // One pairing runs at a time; a new request replaces the running one.
    private final Object mPairLock = new Object();
    /**
     * Null when no pairing is running or it has finished; finishPairing reports nothing then.
     */
    private PairDeviceListener mPairListener;
    /**
     * Stored upper-cased, but the receiver compares it ignoring case.
     */
    private String mPairAddress;
    /**
     * Set by bond() so createBond runs once per pairing even if ACTION_FOUND repeats. While true,
     * a DISCOVERY_FINISHED broadcast is not taken as a failed search.
     */
    private boolean mBonding;
    /**
     * Also acts as a token: a PairReceiver that is no longer this field ignores its broadcasts.
     */
    private BroadcastReceiver mPairReceiver;

    public NetworkBT(Context context, OBDLogService logService) {
        super(context, logService);
    }

    @Override
    public DeviceItem.NetworkType getNetworkType() {
        return DeviceItem.NetworkType.Bluetooth;
    }

    /**
     * The bonded device with this address, or null when it is not bonded.
     */
    private static BluetoothDevice getBondedDevice(BluetoothAdapter adapter, String address) {
        // checkBluetoothAddress accepts only upper-case hex, so a lower-case address such as
        // "aa:bb:cc:dd:ee:ff" is upper-cased first.
        if (!BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            return null;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice btDevice : bonded) {
                if (address.equalsIgnoreCase(btDevice.getAddress())) {
                    return btDevice;
                }
            }
        }
        // Fallback when the bonded set is null or lacks the address: the device object's own bond
        // state decides.
        BluetoothDevice btDevice = adapter.getRemoteDevice(address.toUpperCase());
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return btDevice;
        }
        return null;
    }

    @Override
    public Link connect(DeviceItem device) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the phone has no Bluetooth.
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        BluetoothSocket socket;
        try {
            BluetoothDevice btDevice = getBondedDevice(adapter, device.getUuidString());
            if (btDevice == null) {
                throw new IOException("Device not bonded: " + device.getUuidString());
            }
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                // Closes the half-open socket so it is not left behind, then rethrows the connect
                // error itself.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        } catch (SecurityException e) {
            // Missing permission becomes an IOException, so callers handle one failure type, as
            // the connect contract states.
            throw new IOException("No Bluetooth permission", e);
        }
        mLogService.logFile(String.format("NetworkBT connected to %s", device.getUuidString()), true);
        return new SocketLink(socket);
    }

    /**
     * Owns the socket; closing the link closes the socket too.
     */
    private static class SocketLink implements Link {
        private final BluetoothSocket mSocket;

        SocketLink(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return mSocket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            // The streams are closed first so both ends see the link end.
            try {
                // Stream close errors are swallowed so the socket close below always runs; only
                // that final close can throw.
                mSocket.getOutputStream().close();
            } catch (IOException ignored) {
            }
            try {
                mSocket.getInputStream().close();
            } catch (IOException ignored) {
            }
            mSocket.close();
        }
    }

    /**
     * Bonds the device (found by its MAC address). A device not seen yet is discovered first.
     * Already bonded: onAlreadyBonded; bond made: onSuccess; bonding failed: onError; discovery
     * ended without finding the device: onStop. Listener calls come on the main thread or the
     * caller's.
     */
    public void pairDevice(DeviceItem device, PairDeviceListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = device.getUuidString().toUpperCase();
        // Checked before any receiver is registered, so early failures need no cleanup.
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            mLogService.logFile("pairDevice: Bluetooth off or no address", true);
            listener.onError();
            return;
        }
        BluetoothDevice btDevice;
        try {
            if (getBondedDevice(adapter, address) != null) {
                // Returns without touching a pairing that may be running.
                listener.onAlreadyBonded();
                return;
            }
            btDevice = adapter.getRemoteDevice(address);
        } catch (SecurityException e) {
            Log.e(TAG, "pairDevice", e);
            listener.onError();
            return;
        }

        // Cancels any running pairing silently, because stopPairing clears the old listener
        // without calling it.
        stopPairing();
        synchronized (mPairLock) {
            mPairListener = listener;
            mPairAddress = address;
            mBonding = false;
            mPairReceiver = new PairReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registered before discovery or bonding starts, so no broadcast for this pairing can
            // be missed.
            ContextCompat.registerReceiver(mContext, mPairReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }

        try {
            // An unknown type means the phone has not seen the device yet. ACTION_FOUND in the
            // receiver then calls bond().
            if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                // Not seen by this phone yet: find it first.
                mLogService.logFile("pairDevice: discovering " + address, true);
                if (!adapter.startDiscovery()) {
                    // Discovery did not start and no broadcast will come, so the pairing ends here
                    // as Stop.
                    finishPairing(PairResult.Stop);
                }
            }
            else {
                bond(adapter, btDevice);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "pairDevice", e);
            finishPairing(PairResult.Error);
        }
    }

    /**
     * Both pairDevice and the receiver call this. The check-and-set under the lock lets only the
     * first caller go on.
     */
    private void bond(BluetoothAdapter adapter, BluetoothDevice btDevice) {
        synchronized (mPairLock) {
            if (mBonding) {
                return;
            }
            mBonding = true;
        }
        // This may fire DISCOVERY_FINISHED; the receiver ignores it because mBonding is already
        // true.
        adapter.cancelDiscovery();
        mLogService.logFile("pairDevice: bonding " + btDevice.getAddress(), true);
        // false ends with Error; true with the device already bonded ends with Success; otherwise
        // the bond-state broadcast decides.
        if (!btDevice.createBond()) {
            finishPairing(PairResult.Error);
        }
        else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            finishPairing(PairResult.Success);
        }
        // else ACTION_BOND_STATE_CHANGED tells the outcome
    }

    /**
     * Safe to call with nothing running; each step is guarded or a plain reset.
     */
    private void stopPairing() {
        synchronized (mPairLock) {
            if (mPairReceiver != null) {
                mContext.unregisterReceiver(mPairReceiver);
                mPairReceiver = null;
            }
            mPairListener = null;
            mPairAddress = null;
            mBonding = false;
        }
    }

    private void finishPairing(PairResult result) {
        PairDeviceListener listener;
        synchronized (mPairLock) {
            // Read before stopPairing clears it; a null here means the pairing already ended or
            // was replaced.
            listener = mPairListener;
        }
        stopPairing();
        if (listener == null) {
            return;
        }
        mLogService.logFile("pairDevice: " + result, true);
        switch (result) {
            case Success:
                listener.onSuccess();
                break;
            case Error:
                listener.onError();
                break;
            case Stop:
                listener.onStop();
                break;
        }
    }

    private class PairReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String address;
            boolean bonding;
            synchronized (mPairLock) {
                // Drops broadcasts that reach a receiver already unregistered or replaced.
                if (mPairReceiver != this) {
                    return;
                }
                address = mPairAddress;
                bonding = mBonding;
            }
            // False when the broadcast has no device or is for another address.
            boolean ours = btDevice != null && address.equalsIgnoreCase(btDevice.getAddress());
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (ours) {
                        bond(BluetoothAdapter.getDefaultAdapter(), btDevice);
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Discovery ended without ours being found, so the result is Stop.
                    if (!bonding) {
                        finishPairing(PairResult.Stop);
                    }
                }
                else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && ours) {
                    // ERROR as the default makes a missing extra match neither branch below.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (state == BluetoothDevice.BOND_BONDED) {
                        finishPairing(PairResult.Success);
                    }
                    else if (state == BluetoothDevice.BOND_NONE && bonding) {
                        finishPairing(PairResult.Error);
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "pairDevice", e);
                finishPairing(PairResult.Error);
            }
        }
    }
}
