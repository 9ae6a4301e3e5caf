/*
 * Stand-in for a Bluetooth LE dongle as the phone reaches it, under Robolectric: its
 * advertisements (what the app's LE scan finds) and its GATT server (the service NetworkBLE
 * connects to: NetworkBLE.SERVICE_UUID with the characteristic the app writes, WRITE_UUID, and the
 * one the dongle notifies, NOTIFY_UUID, with its CCCD). The dongle's side of one connection is
 * handed out as DongleEnds.
 *
 *   BluetoothDevice device = LeLink.device("02:00:00:00:00:04", "OBD22");
 *   LeLink.advertise(device, -60);             // scans now running and started later find it
 *   DongleEnds ends = LeLink.attach(device);   // the app's next GATT connection to it
 *   ends.fromApp / ends.toApp                  // see DongleEnds
 *
 * Each characteristic write of the app goes to fromApp; bytes written to toApp reach the app as
 * notifications of at most 20 bytes, once the app has turned notifications on. The app
 * disconnecting ends fromApp (-1); closing the ends disconnects the app. Connections to the device
 * after the attached one ends are refused at once (status 133), until attach is called again;
 * without any attach, a connection attempt stays unanswered.
 */
package org.brineto.enerfy.stubs;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.SystemClock;

import org.brineto.enerfy.obd.NetworkBLE;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class LeLink {
    private static final int NOTIFY_CHUNK = 20;
    private static final int GATT_ERROR = 133;

    private LeLink() {
    }

    /**
     * Turns Bluetooth on and gives the LE device at this address, with this name.
     */
    public static BluetoothDevice device(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    /**
     * The device advertises with this signal strength: running LE scans get the result, and scans
     * started later find it too. Nothing happens while Bluetooth is off.
     */
    public static void advertise(BluetoothDevice device, int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The dongle's ends of the next GATT connection the app opens to the device.
     */
    public static DongleEnds attach(BluetoothDevice device) {
        Connection connection = new Connection(device.getAddress());
        shadowOf(device).setGattConnectionInterceptor(connection::onNewGatt);
        return new DongleEnds(connection.mFromApp.in, connection.mToApp);
    }

    private static final class Connection {
        private final String mAddress;
        private final DongleEnds.ByteQueue mFromApp = new DongleEnds.ByteQueue();
        private boolean mUsed;
        private boolean mNotifying;   // the app turned notifications on
        private boolean mEnded;
        private BluetoothGatt mGatt;
        private ShadowBluetoothGatt mShadowGatt;
        private BluetoothGattCallback mAppCallback;
        private BluetoothGattCharacteristic mNotifyChar;

        Connection(String address) {
            mAddress = address;
        }

        void onNewGatt(BluetoothGatt gatt) {
            final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
            synchronized (this) {
                if (mUsed) {
                    // The dongle of this attach is gone: the connection fails.
                    new Thread(() -> appCallback.onConnectionStateChange(gatt, GATT_ERROR,
                            BluetoothProfile.STATE_DISCONNECTED)).start();
                    return;
                }
                mUsed = true;
                mGatt = gatt;
                mShadowGatt = shadowGatt;
                mAppCallback = appCallback;
                mNotifyChar = new BluetoothGattCharacteristic(NetworkBLE.NOTIFY_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                mNotifyChar.addDescriptor(new BluetoothGattDescriptor(NetworkBLE.CCCD_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(NetworkBLE.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattService service = new BluetoothGattService(NetworkBLE.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(writeChar);
            service.addCharacteristic(mNotifyChar);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(mNotifyChar);
            shadowGatt.setGattCallback(new Tap(appCallback));
            // The radio answers later, not inside connectGatt.
            new Thread(() -> shadowGatt.notifyConnection(mAddress)).start();
        }

        /** The app's callback, seen first by the dongle. */
        private final class Tap extends BluetoothGattCallback {
            private final BluetoothGattCallback mApp;

            Tap(BluetoothGattCallback app) {
                mApp = app;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ended();
                }
                mApp.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mApp.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (NetworkBLE.CCCD_UUID.equals(descriptor.getUuid())) {
                    synchronized (Connection.this) {
                        mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Connection.this.notifyAll();
                    }
                }
                mApp.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (NetworkBLE.WRITE_UUID.equals(characteristic.getUuid()) && characteristic.getValue() != null) {
                    try {
                        mFromApp.out.write(characteristic.getValue());
                    } catch (IOException e) {
                        status = BluetoothGatt.GATT_FAILURE;
                    }
                }
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        private void ended() {
            synchronized (this) {
                mEnded = true;
                notifyAll();
            }
            mFromApp.closeWriting();
        }

        // What the dongle sends: notifications to the app.
        final OutputStream mToApp = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                BluetoothGatt gatt;
                BluetoothGattCallback appCallback;
                BluetoothGattCharacteristic notifyChar;
                synchronized (Connection.this) {
                    while (!mNotifying && !mEnded) {
                        try {
                            Connection.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (mEnded) {
                        throw new IOException("link closed");
                    }
                    gatt = mGatt;
                    appCallback = mAppCallback;
                    notifyChar = mNotifyChar;
                }
                for (int pos = off; pos < off + len; pos += NOTIFY_CHUNK) {
                    byte[] chunk = Arrays.copyOfRange(b, pos, Math.min(pos + NOTIFY_CHUNK, off + len));
                    notifyChar.setValue(chunk);
                    appCallback.onCharacteristicChanged(gatt, notifyChar, chunk);
                }
            }

            @Override
            public void close() {
                ShadowBluetoothGatt shadowGatt;
                synchronized (Connection.this) {
                    if (mEnded) {
                        return;
                    }
                    shadowGatt = mShadowGatt;
                    // Never connected: later connections are refused.
                    mUsed = true;
                }
                if (shadowGatt != null) {
                    // Through the tap: ends fromApp too.
                    shadowGatt.notifyDisconnection(mAddress);
                }
                ended();
            }
        };
    }
}
