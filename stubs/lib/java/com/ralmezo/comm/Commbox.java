// Stand-in for the diagnostic box SDK's com.ralmezo.comm.Commbox (the SDK is not served; the box is a
// device): a box plugged into a J1850 VPW car. The set-up calls report success while the box is connected
// (setConnected(false) makes every set-up step fail). sendReceive answers an OBD request as the car's engine
// controller (address 0x10) would: frames 0x48 0x6B 0x10, mode + 0x40, pid, data from the car (idling at
// 750 rpm, standing, 85 °C, VIN 1G1ZT51806F100001), then the CRC-8 of the bus (polynomial 0x1D, seed 0xFF,
// inverted); the keyword filter passes only frames that begin with its bytes.
package com.ralmezo.comm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Commbox {
    private static final String TAG = "Commbox";

    /** The box's number for SAE J1850 VPW, the protocol VPW sets; the car speaks no other. */
    public static final short PROTOCOL_VPW = 3;
    private static final short ECU_ADDRESS = 0x10;
    // first byte of a functional OBD request frame (0x68 0x6A 0xF1 ...)
    private static final short REQUEST_HEAD = 0x68;

    private static final int RPM = 750;
    private static final int SPEED_KMH = 0;
    private static final int COOLANT_C = 85;
    private static final String VIN = "1G1ZT51806F100001";

    private static boolean sConnected;
    private static short sProtocol;
    private static DataArray sKeywordFilter;

    static {
        reset();
    }

    private Commbox() {
    }

    /** A connected box, not set up. */
    public static synchronized void reset() {
        sConnected = true;
        sProtocol = -1;
        sKeywordFilter = new DataArray();
    }

    /** A box that is not connected fails every set-up step and answers nothing. */
    public static synchronized void setConnected(boolean connected) {
        sConnected = connected;
    }

    public static synchronized boolean setProtocol(short protocol, boolean enable) {
        if (!sConnected)
            return false;
        sProtocol = enable ? protocol : -1;
        return true;
    }

    /** filter: comma-separated hex bytes that a received frame must begin with. */
    public static synchronized boolean setKeywordFilter(short channel, String filter) {
        if (!sConnected)
            return false;
        try {
            sKeywordFilter = new DataArray(filter);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Bad keyword filter " + filter);
            return false;
        }
        return true;
    }

    public static synchronized boolean setCommTime(int byteTime, int frameTime, int receiveTime, int idleTime) {
        return sConnected;
    }

    public static synchronized boolean setTimeout(int timeout) {
        return sConnected;
    }

    /**
     * Sends request and adds the car's answer frames that pass the keyword filter to reply. The
     * request is either bare data (mode, pid), which the box sends under the functional header
     * 0x68 0x6A 0xF1, or a whole frame beginning with 0x68 and ending with its CRC (as VPW.pack makes
     * it); the car ignores a frame whose CRC is wrong. option is the box's send option word, which
     * changes nothing here. False when nothing went out: box not connected or not set to VPW.
     */
    public static synchronized boolean sendReceive(int option, DataArray request, Frame reply) {
        if (!sConnected || sProtocol != PROTOCOL_VPW)
            return false;
        Log.d(TAG, "send: " + request);

        DataArray data = request;
        if (request.length() >= 5 && request.get(0) == REQUEST_HEAD) {
            int n = request.length() - 1;
            short[] bytes = new short[n];
            for (int i = 0; i < n; ++i)
                bytes[i] = request.get(i);
            if (crc(bytes, n) != request.get(n)) {
                Log.d(TAG, "bad CRC, ignored by the car");
                return true;
            }
            data = new DataArray();
            for (int i = 3; i < n; ++i)
                data.add(request.get(i));
        }

        for (short[] message : answer(data)) {
            short[] frame = new short[message.length + 4];
            frame[0] = 0x48;
            frame[1] = 0x6B;
            frame[2] = ECU_ADDRESS;
            System.arraycopy(message, 0, frame, 3, message.length);
            frame[frame.length - 1] = crc(frame, frame.length - 1);
            DataArray received = new DataArray(frame, frame.length);
            if (passesFilter(received)) {
                Log.d(TAG, "receive: " + received);
                reply.add(received);
            }
        }
        return true;
    }

    /** The car's messages (mode + 0x40, pid, data) for data; none for what it does not support. */
    private static List<short[]> answer(DataArray data) {
        List<short[]> messages = new ArrayList<>();
        if (data.length() < 2)
            return messages;
        int mode = data.get(0);
        int pid = data.get(1);
        if (mode == 0x01) {
            switch (pid) {
                case 0x00:
                    // supported pids 0x01-0x20, bit 31 = pid 0x01
                    long supported = (1L << (32 - 0x05)) | (1L << (32 - 0x0C)) | (1L << (32 - 0x0D));
                    messages.add(new short[] { 0x41, 0x00, (short) (supported >> 24 & 0xFF),
                            (short) (supported >> 16 & 0xFF), (short) (supported >> 8 & 0xFF), (short) (supported & 0xFF) });
                    break;
                case 0x05:
                    messages.add(new short[] { 0x41, 0x05, (short) (COOLANT_C + 40) });
                    break;
                case 0x0C:
                    int quarterRpm = RPM * 4;
                    messages.add(new short[] { 0x41, 0x0C, (short) (quarterRpm >> 8 & 0xFF), (short) (quarterRpm & 0xFF) });
                    break;
                case 0x0D:
                    messages.add(new short[] { 0x41, 0x0D, (short) SPEED_KMH });
                    break;
            }
        } else if (mode == 0x09 && pid == 0x02) {
            // VIN in five messages numbered 1-5 of four bytes each: three zero bytes, then 17 characters
            String padded = "\0\0\0" + VIN;
            for (int block = 0; block < 5; ++block) {
                short[] message = new short[7];
                message[0] = 0x49;
                message[1] = 0x02;
                message[2] = (short) (block + 1);
                for (int i = 0; i < 4; ++i)
                    message[3 + i] = (short) padded.charAt(block * 4 + i);
                messages.add(message);
            }
        }
        return messages;
    }

    private static boolean passesFilter(DataArray frame) {
        if (frame.length() < sKeywordFilter.length())
            return false;
        for (int i = 0; i < sKeywordFilter.length(); ++i) {
            if (frame.get(i) != sKeywordFilter.get(i))
                return false;
        }
        return true;
    }

    /** CRC-8 of the bus over the first n bytes: polynomial 0x1D, seed 0xFF, result inverted. */
    private static short crc(short[] bytes, int n) {
        int crc = 0xFF;
        for (int i = 0; i < n; ++i) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; ++bit) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x1D) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return (short) (~crc & 0xFF);
    }
}
