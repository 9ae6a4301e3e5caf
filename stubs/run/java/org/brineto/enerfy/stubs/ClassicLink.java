/*
 * Stand-in for a classic Bluetooth dongle's serial port (RFCOMM, serial port profile) as the phone
 * reaches it, under Robolectric. It puts a dongle behind a bonded device so that the app's link
 * (NetworkBT.connect: createRfcommSocketToServiceRecord(SPP) + connect) reaches it, and hands the
 * dongle's side of that connection out as DongleEnds.
 *
 *   BluetoothDevice device = ClassicLink.bondedDevice("02:00:00:00:00:01", "OBDII");
 *   DongleEnds ends = ClassicLink.attach(device);   // the app's next RFCOMM connection
 *   ends.fromApp / ends.toApp                       // see DongleEnds
 *
 * Robolectric (ShadowBluetoothDevice) hands every RFCOMM socket out from one slot, whatever the
 * device, so one classic link is served at a time: attach puts a fresh socket in the slot; once
 * that link ends (either side closes) the slot holds a closed socket, so the app's reconnects
 * fail until attach is called again (a dongle for the next connection).
 */
package org.brineto.enerfy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.brineto.enerfy.obd.NetworkBT;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Set;

public final class ClassicLink {
    private static final Object sSlotLock = new Object();

    private ClassicLink() {
    }

    /**
     * Turns Bluetooth on and makes the device at this address a bonded classic device with this
     * name, as pairing it in the phone's settings would.
     */
    public static BluetoothDevice bondedDevice(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Serial dongles report no device class of their own.
        shadowDevice.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.UNCATEGORIZED)));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        return device;
    }

    /**
     * The dongle's ends of the next RFCOMM connection the app opens.
     */
    public static DongleEnds attach(BluetoothDevice device) throws IOException {
        synchronized (sSlotLock) {
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(NetworkBT.SPP_UUID);
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            Connection connection = new Connection(device, socket, shadowSocket.getInputStreamFeeder());
            shadowSocket.setOutputStream(connection.mAppOutput);
            connection.startRelay();
            return new DongleEnds(connection.mFromApp.in, connection.mToApp);
        }
    }

    private static final class Connection {
        private final BluetoothDevice mDevice;
        private final BluetoothSocket mSocket;
        // Feeds the socket's input stream, a java.io pipe: only the relay thread writes to it, so
        // the dongle may write from any thread.
        private final PipedOutputStream mFeeder;
        private final DongleEnds.ByteQueue mFromApp = new DongleEnds.ByteQueue();
        private final DongleEnds.ByteQueue mToAppQueue = new DongleEnds.ByteQueue();
        private boolean mEnded;

        Connection(BluetoothDevice device, BluetoothSocket socket, PipedOutputStream feeder) {
            mDevice = device;
            mSocket = socket;
            mFeeder = feeder;
        }

        // The socket's output stream as the app sees it: its bytes go to fromApp.
        final PipedOutputStream mAppOutput = new Forward(mFromApp.out);

        // What the dongle sends, carried to the socket's input stream by the relay.
        final OutputStream mToApp = new Forward(mToAppQueue.out);

        /** One direction of the link: writes go on to a queue; closing it ends the link. */
        private final class Forward extends PipedOutputStream {
            private final OutputStream mQueue;

            Forward(OutputStream queue) {
                mQueue = queue;
            }

            @Override
            public void write(int b) throws IOException {
                mQueue.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                mQueue.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                end();
            }
        }

        void startRelay() {
            Thread relay = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[256];
                    try {
                        int n;
                        while ((n = mToAppQueue.in.read(buffer, 0, buffer.length)) > 0) {
                            mFeeder.write(buffer, 0, n);
                            mFeeder.flush();
                        }
                    } catch (IOException e) {
                        // the app closed its side
                    }
                    try {
                        end();
                        mFeeder.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "ClassicLink " + mDevice.getAddress());
            relay.setDaemon(true);
            relay.start();
        }

        /** Either side closed: both directions end and the slot is emptied. */
        void end() throws IOException {
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                mEnded = true;
            }
            mFromApp.closeWriting();
            // The relay passes on what is left, then ends the app's reads.
            mToAppQueue.closeWriting();
            synchronized (sSlotLock) {
                // Unless a new dongle is attached already, later connects find a closed socket.
                if (mDevice.createRfcommSocketToServiceRecord(NetworkBT.SPP_UUID) == mSocket) {
                    ShadowBluetoothDevice.reset();
                    mDevice.createRfcommSocketToServiceRecord(NetworkBT.SPP_UUID).close();
                }
            }
        }
    }
}
